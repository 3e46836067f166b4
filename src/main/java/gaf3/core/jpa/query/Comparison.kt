/*
 * Lists the filter operators; a token such as "$lte" counts as one only when its text after the
 * leading $ matches a name exactly.
 */
package gaf3.core.jpa.query

enum class Comparison {
  eq, ne, lt, lte, gt, gte, like;

  companion object {

    fun isComparison(value: String) = value.length > 2 && value[0] == '$' &&
        Comparison.values().any { it.name == value.substring(1) }

    fun fromValue(value: String) = valueOf(value.substring(1))
  }
}
