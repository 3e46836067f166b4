/*
 * Checks that PasswordUtil's encryption round-trips, including for non-ASCII text and the empty
 * string, and that its key can come from the gaf3.password.key system property. It also checks
 * EncryptUtil's wrap and unwrap, which build on PasswordUtil.
 */
package gaf3.core.util

import java.io.File
import java.net.URLClassLoader
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PasswordUtilTest {

    @Test
    fun encryptDecrypt() {
        val enc = PasswordUtil.encrypt("s3cret密码")
        assertEquals("s3cret密码", PasswordUtil.decrypt(enc))
        assertEquals("", PasswordUtil.encrypt(""))
        // Text that is not Base64 fails with a RuntimeException.
        assertThrows(RuntimeException::class.java) { PasswordUtil.decrypt("not*base64") }
    }

    @Test
    fun keyFromSetting() {
        // a PasswordUtil class of its own, loaded after the setting
        val underDefault = PasswordUtil.encrypt("pw")
        // Each class-path entry becomes a URL for the loader below, which has no parent, so its
        // copy of PasswordUtil shares no static state with the one this test already uses.
        val urls = System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() }
        // A 16-byte key is Base64-encoded, since that is the form the setting takes.
        System.setProperty("gaf3.password.key", Base64.getEncoder().encodeToString(ByteArray(16) { it.toByte() }))
        try {
            URLClassLoader(urls.toTypedArray(), null).use { loader ->
                val cls = loader.loadClass(PasswordUtil::class.java.name)
                val enc = cls.getMethod("encrypt", String::class.java).invoke(null, "pw") as String
                // A different key gives a different ciphertext, and the copy decrypts its own
                // output.
                assertNotEquals(underDefault, enc)
                assertEquals("pw", cls.getMethod("decrypt", String::class.java).invoke(null, enc))
            }
        } finally {
            // Clearing it in finally keeps this key away from other tests.
            System.clearProperty("gaf3.password.key")
        }
    }

    @Test
    fun wrapAndUnwrap() {
        val wrapped = EncryptUtil.CryptWrap("pw")
        // Wrapping adds WRAP_PREFIX, and wrapping a value that is already wrapped leaves it
        // unchanged.
        assertTrue(wrapped.startsWith(EncryptUtil.WRAP_PREFIX))
        assertEquals(wrapped, EncryptUtil.CryptWrap(wrapped))
        assertEquals("pw", EncryptUtil.CryptUnwrap(wrapped))
        // CryptUnwrap also accepts bare PasswordUtil output, and returns any other text as it is.
        assertEquals("pw", EncryptUtil.CryptUnwrap(PasswordUtil.encrypt("pw")))
        assertEquals("plain", EncryptUtil.CryptUnwrap("plain"))
    }
}
