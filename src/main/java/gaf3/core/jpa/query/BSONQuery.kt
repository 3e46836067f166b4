/*
 * Turns a parsed BSON/JSON query document into a flat list of field conditions, then applies them
 * either to an in-memory string map or to a JPA criteria query. Each evaluate call re-walks the
 * document through eval and maps every condition through a caller-supplied function. matches
 * requires all conditions to hold, while getPredicates returns them uncombined for the caller to
 * join.
 */
package gaf3.core.jpa.query

import gaf3.core.jpa.query.Comparison.*
import java.util.function.Function

import javax.persistence.criteria.CriteriaBuilder
import javax.persistence.criteria.Predicate
import javax.persistence.criteria.Root

import org.bson.Document
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BSONQuery private constructor(private val query: Document) {

  companion object {

    val log: Logger = LoggerFactory.getLogger(BSONQuery::class.java)

    fun parse(bson: String) = BSONQuery(Document.parse(bson))

    /**
     * Any throwable, not only a parse error, yields false.
     */
    fun checkData(bson: String) = try {
      Document.parse(bson)
      true
    } catch (e: Throwable) {
      false
    }
  }

  fun <T> evaluate(supplier: Function<QueryCondition, T>): List<T> =
      eval(query, null).map { supplier.apply(it) }

  /**
   * With no conditions, all() makes the result true.
   */
  fun matches(data: Map<String, String>) = evaluate {
    log.trace("matches {} field: {} <-> {}", it.path, data[it.path], it)
    val value = data[it.path]
    // Both sides compare as strings, with null first, so data "10" against value 9 gives cv < 0
    // and lt holds.
    val cv = compareValues(value, it.value?.toString())
    when (it.comparison) {
      eq -> cv == 0
      ne -> cv != 0
      lt -> cv < 0
      lte -> cv <= 0
      gt -> cv > 0
      gte -> cv >= 0
      like -> value?.contains(it.value as String) ?: false
    }
  }.all { it }

  @Suppress("UNCHECKED_CAST")
  fun <T> getPredicates(root: Root<T>, cb: CriteriaBuilder): List<Predicate> = evaluate {
    when (it.comparison) {
      eq -> cb.equal(root.get<Any>(it.path), it.value)
      ne -> cb.notEqual(root.get<Any>(it.path), it.value)
      // Ordering operators need a Comparable value, and like needs a String pattern.
      lt -> cb.lessThan(root.get(it.path), it.value as Comparable<Any>)
      lte -> cb.lessThanOrEqualTo(root.get(it.path), it.value as Comparable<Any>)
      gt -> cb.greaterThan(root.get(it.path), it.value as Comparable<Any>)
      gte -> cb.greaterThanOrEqualTo(root.get(it.path), it.value as Comparable<Any>)
      like -> cb.like(root.get(it.path), it.value as String)
    }
  }

  // Flattens the document into conditions; a nested document's key becomes the path of its operators.
  private fun eval(rule: Document, path: String?): Array<QueryCondition> = rule.entries.map {
    // For example, a plain top-level entry becomes one condition on its own key, and a nested
    // document's operator entries each become a condition on that document's key. Entries under a
    // path that are neither operators nor documents are dropped.
    when {
      path.isNullOrBlank() && it.value !is Document -> {
        arrayOf(QueryCondition(it.key, it.value))
      }
      !path.isNullOrBlank() && Comparison.isComparison(it.key) -> {
        arrayOf(QueryCondition(path, it.value, Comparison.fromValue(it.key)))
      }
      it.value is Document -> {
        eval(it.value as Document, it.key)
      }
      else -> arrayOf()
    }
  }.fold(arrayOf()) { acc, u -> acc + u }
}
