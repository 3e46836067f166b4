/*
 * Checks parseValidity: a number followed by d, h, m or s, or by no unit for seconds, gives a
 * count of seconds, while an unknown unit or a missing number gives -1.
 */
package gaf3.core.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ValidityUtilTest {

    @Test
    fun secondsFromUnits() {
        // 30d is 30 * 24 * 3600 = 2592000 seconds.
        assertEquals(30L * 24 * 3600, ValidityUtil.parseValidity("30d"))
        assertEquals(7200L, ValidityUtil.parseValidity("2h"))
        assertEquals(300L, ValidityUtil.parseValidity("5m"))
        assertEquals(45L, ValidityUtil.parseValidity("45s"))
        assertEquals(45L, ValidityUtil.parseValidity("45"))
        assertEquals(-1L, ValidityUtil.parseValidity("3w"))
        assertEquals(-1L, ValidityUtil.parseValidity("d"))
    }
}
