/*
 * Checks how BusinessError builds its message, errmsg and details from a code, an optional text
 * and an optional cause.
 */
package gaf3.core.exception

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BusinessErrorTest {

    @Test
    fun codesMessagesAndDetails() {
        assertEquals("参数无效", BusinessError.getErrDesc(BusinessError.ERR_BADPARAM))
        // A code with no entry falls back to the generic system-error text.
        assertEquals("系统错误", BusinessError.getErrDesc(12345))
        // When a text is given, code -2 yields its own message, a colon and the text, while -1
        // yields the text alone.
        assertEquals("参数无效:x", BusinessError.getErrDesc(-2, "x"))
        assertEquals("x", BusinessError.getErrDesc(-1, "x"))

        assertEquals("密码错误", BusinessError(BusinessError.ERR_BAD_PASSWORD).getErrmsg())
        assertEquals(BusinessError.ERR_UNKNOW, BusinessError("oops").errcode)

        val cause = IllegalStateException("disk full")
        // Here message joins the code's text with "save", errmsg keeps only "save", and details
        // takes the cause's message.
        val e = BusinessError(BusinessError.ERR_SERVICE_FAULT, "save", cause)
        assertEquals("服务发生故障:save", e.message)
        assertEquals("save", e.getErrmsg())
        assertEquals("disk full", e.getDetails())
        assertEquals("disk full", BusinessError(-3, cause).getDetails())
    }
}
