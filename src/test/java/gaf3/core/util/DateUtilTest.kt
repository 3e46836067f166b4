/*
 * Checks DateUtil's conversions between Date and numbers laid out as year, month, day and
 * optionally hours, minutes and seconds, in 8, 12 or 14 digits. It also checks that parsing and
 * formatting stay correct when several threads call them at once.
 */
package gaf3.core.util

import java.util.GregorianCalendar
import java.util.concurrent.Executors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DateUtilTest {

    @Test
    fun numericForms() {
        // Calendar months count from zero, so month 2 appears as 03 in the numbers below.
        val date = GregorianCalendar(2024, 2, 5, 14, 30, 15).time
        assertEquals(202403051430L, DateUtil.toLongDate(date))
        assertEquals(20240305143015L, DateUtil.toLongDate14(date))
        assertEquals(20240305, DateUtil.toShortDate(date))

        assertEquals(date, DateUtil.parseDate(20240305143015L))
        // Twelve digits parse to the minute and eight digits to midnight, while seven digits or
        // empty text give null.
        assertEquals(GregorianCalendar(2024, 2, 5, 14, 30).time, DateUtil.parseDate("202403051430"))
        assertEquals(GregorianCalendar(2024, 2, 5).time, DateUtil.parseDate("20240305"))
        assertNull(DateUtil.parseDate("2024030"))
        assertNull(DateUtil.parseDate(""))

        assertEquals(20240305000000L, DateUtil.startDateNum14(date))
        // The end forms fill every time digit with 9.
        assertEquals(20240305999999L, DateUtil.endDateNum14(date))
        assertEquals(202403050000L, DateUtil.startDateNum12(date))
        assertEquals(202403059999L, DateUtil.endDateNum12(date))
        // A 12-digit number is accepted as input too, while 1234 is too short and gives null.
        assertEquals(20240305000000L, DateUtil.startDateNum14(202403051430L))
        assertNull(DateUtil.endDateNum14(1234L))
    }

    @Test
    fun concurrentCalls() {
        val pool = Executors.newFixedThreadPool(4)
        // Four threads each round-trip 2000 day numbers. Adding t * 10000 moves the year, i % 28
        // keeps the day valid, and the 14-digit result must equal the day times 1000000.
        val results = (0 until 4).map { t ->
            pool.submit<Boolean> {
                (1..2000).all { i ->
                    val day = 20240101L + t * 10000 + i % 28
                    DateUtil.toLongDate14(DateUtil.parseDate(day)) == day * 1000000
                }
            }
        }
        // get() waits for each thread and rethrows any exception it hit.
        assertTrue(results.all { it.get() })
        pool.shutdown()
    }
}
