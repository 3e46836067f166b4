/*
 * Holds one filter term: field path, value to compare, and operator defaulting to eq.
 */
package gaf3.core.jpa.query

data class QueryCondition(
        val path: String,
        val value: Any?,
        val comparison: Comparison = Comparison.eq
)
