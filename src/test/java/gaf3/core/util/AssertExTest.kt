/*
 * Checks that notBlank rejects null and whitespace, and that isNullOrNotBlank accepts null but
 * rejects whitespace; both throw IllegalArgumentException.
 */
package gaf3.core.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class AssertExTest {

    @Test
    fun blankAndNull() {
        AssertEx.notBlank("a", "m")
        AssertEx.isNullOrNotBlank(null, "m")
        AssertEx.isNullOrNotBlank("a", "m")
        listOf(null, " ").forEach {
            // The thrown exception carries the given text as its message.
            assertEquals("m", assertThrows(IllegalArgumentException::class.java) { AssertEx.notBlank(it, "m") }.message)
        }
        assertThrows(IllegalArgumentException::class.java) { AssertEx.isNullOrNotBlank(" ", "m") }
    }
}
