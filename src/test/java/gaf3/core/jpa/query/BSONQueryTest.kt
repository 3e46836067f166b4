/*
 * Checks BSONQuery on plain string maps: a JSON filter is parsed once and then matched against row
 * maps. It also checks that checkData accepts well-formed filter text and rejects broken text.
 */
package gaf3.core.jpa.query

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BSONQueryTest {

    @Test
    fun matchesEachComparison() {
        // Each field uses one operator, and ${'$'} writes a literal dollar sign inside the raw
        // string.
        val query = BSONQuery.parse(
            """{"a":"1","b":{"${'$'}ne":"2"},"c":{"${'$'}lt":"5"},"d":{"${'$'}gt":"5"},"e":{"${'$'}like":"ij"}}"""
        )
        val row = mapOf("a" to "1", "b" to "3", "c" to "4", "d" to "6", "e" to "beijing")
        assertTrue(query.matches(row))
        // Each entry replaces one field with a value that fails only that field's operator; for
        // example, c = "5" is not $lt "5". This shows every comparison matters on its own, and the
        // key names the failing case.
        mapOf("a" to "0", "b" to "2", "c" to "5", "d" to "5", "e" to "tokyo").forEach { (key, bad) ->
            assertFalse(query.matches(row + (key to bad)), key)
        }
    }

    @Test
    fun emptyQueryAndNonStringValues() {
        assertTrue(BSONQuery.parse("{}").matches(mapOf()))
        // Numbers and booleans in the filter are compared with the row's strings, so 30 matches
        // "30" and $gte 5 accepts "5".
        val query = BSONQuery.parse("""{"n":30,"b":true,"m":{"${'$'}gte":5}}""")
        assertTrue(query.matches(mapOf("n" to "30", "b" to "true", "m" to "5")))
        assertFalse(query.matches(mapOf("n" to "31", "b" to "true", "m" to "5")))
    }

    @Test
    fun checkData() {
        assertTrue(BSONQuery.checkData("""{"code":"${'$'}lt{1}"}"""))
        assertFalse(BSONQuery.checkData("{code:"))
    }
}
