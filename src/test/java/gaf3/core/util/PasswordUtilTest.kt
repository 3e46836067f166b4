package gaf3.core.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PasswordUtilTest {

    @Test
    fun encryptDecrypt() {
        val enc = PasswordUtil.encrypt("s3cret密码")
        assertEquals("s3cret密码", PasswordUtil.decrypt(enc))
        assertEquals("", PasswordUtil.encrypt(""))
        assertThrows(RuntimeException::class.java) { PasswordUtil.decrypt("not*base64") }
    }

    @Test
    fun wrapAndUnwrap() {
        val wrapped = EncryptUtil.CryptWrap("pw")
        assertTrue(wrapped.startsWith(EncryptUtil.WRAP_PREFIX))
        assertEquals(wrapped, EncryptUtil.CryptWrap(wrapped))
        assertEquals("pw", EncryptUtil.CryptUnwrap(wrapped))
        assertEquals("pw", EncryptUtil.CryptUnwrap(PasswordUtil.encrypt("pw")))
        assertEquals("plain", EncryptUtil.CryptUnwrap("plain"))
    }
}
