/*
 * Builds a JPA criteria predicate from an example object, using annotations on the example's
 * declared fields to shape the matching. A Spring Data ExampleMatcher is assembled first:
 * annotated paths are ignored, case sensitivity is set per field, and unless exact matching is
 * requested a string matcher is chosen from the class, the field or the db.matcher property. The
 * resulting query-by-example predicate is then joined with comparison, IN or range predicates
 * built for fields that carry generic matcher annotations. Each call re-reads the annotations and
 * the example's current property values.
 */
package gaf3.core.jpa.extension

import gaf3.core.jpa.annotation.GenericMatchers
import gaf3.core.jpa.annotation.ValueConvert
import gaf3.core.jpa.annotation.WithGenericMatcher
import gaf3.core.jpa.annotation.WithIgnoreCase
import gaf3.core.jpa.annotation.WithIgnorePath
import gaf3.core.jpa.annotation.WithStringMatcher
import gaf3.core.jpa.converter.IValueConverter
import org.springframework.beans.BeanUtils
import org.springframework.data.domain.Example
import org.springframework.data.domain.ExampleMatcher
import org.springframework.data.domain.Range
import org.springframework.data.jpa.convert.QueryByExamplePredicateBuilder
import org.springframework.data.jpa.domain.Specification
import javax.persistence.criteria.CriteriaBuilder
import javax.persistence.criteria.CriteriaQuery
import javax.persistence.criteria.Expression
import javax.persistence.criteria.Predicate
import javax.persistence.criteria.Root
import kotlin.reflect.full.createInstance

class QueryByExampleFindOrNullInlinedFindAllClosure<T : Any>(
    private val example: T, private val exact: Boolean
) : Specification<T> {

	override fun toPredicate(root: Root<T>, query: CriteriaQuery<*>, builder: CriteriaBuilder): Predicate? {
		// Default string matcher, overridable through the db.matcher system property
		val dbMatcher = System.getProperty("db.matcher")?.let {
			try {
				ExampleMatcher.StringMatcher.valueOf(it)
			} catch (e: Throwable) {
				println("!!!!!! warning: db.matcher invalid, $e !!!!!!")
				null
			}
		} ?: ExampleMatcher.StringMatcher.STARTING
		val cls = example.javaClass

		var exampleMatcher = ExampleMatcher.matching()
		// Only fields declared on the example's own class are inspected. Fields handled by a
		// generic matcher are ignored here so their values do not also become equality criteria.
		cls.declaredFields.filter {
			it.isAnnotationPresent(WithIgnorePath::class.java) ||
			it.isAnnotationPresent(WithGenericMatcher::class.java) ||
			it.isAnnotationPresent(GenericMatchers::class.java)
		}.map { it.name }.toTypedArray().let {
			if (it.isNotEmpty()) {
				exampleMatcher = exampleMatcher.withIgnorePaths(*it)
			}
		}

		cls.declaredFields.filter {
			it.isAnnotationPresent(WithIgnoreCase::class.java)
		}.forEach {
			exampleMatcher = exampleMatcher.withMatcher(
				it.name, ExampleMatcher.GenericPropertyMatcher().ignoreCase(
					it.getAnnotation(WithIgnoreCase::class.java).value
				)
			)
		}

		// When exact is set, no string matcher is applied, so strings keep the matcher's default
		// comparison.
		if (!exact) {
			// A DEFAULT value on the class annotation, or no class annotation at all, selects the
			// db.matcher choice. Field-level annotations then override it for their own paths.
			exampleMatcher = cls.getAnnotation(WithStringMatcher::class.java)?.let {
				if (it.value == ExampleMatcher.StringMatcher.DEFAULT) {
					exampleMatcher.withStringMatcher(dbMatcher)
				} else {
					exampleMatcher.withStringMatcher(it.value)
				}
			} ?: exampleMatcher.withStringMatcher(dbMatcher)
			cls.declaredFields.filter {
				it.isAnnotationPresent(WithStringMatcher::class.java)
			}.forEach {
				val m = it.getAnnotation(WithStringMatcher::class.java).value
				exampleMatcher = exampleMatcher.withMatcher(
					it.name, ExampleMatcher.GenericPropertyMatcher.of(
						if (m == ExampleMatcher.StringMatcher.DEFAULT) dbMatcher else m
					)
				)
			}
		}

		var predicate = QueryByExamplePredicateBuilder.getPredicate(
			root, builder, Example.of(example, exampleMatcher)
		)

		// Fields with a generic matcher are excluded from the example and turned into extra predicates
		cls.declaredFields.filter {
			it.isAnnotationPresent(WithGenericMatcher::class.java) || it.isAnnotationPresent(GenericMatchers::class.java)
		}.mapNotNull { it.genericPredicate(builder) { gm ->
			var value: Any? = BeanUtils.getPropertyDescriptor(
				example.javaClass, it.name
			)?.readMethod?.invoke(example)

			var fieldPredicate: Predicate? = null
			// A non-blank field name on the matcher targets that entity attribute instead, so the
			// example field can filter a differently named attribute.
			val path = if (gm.field.isNotBlank()) root.get<Any?>(gm.field) else root.get<Any?>(it.name)

			if (it.isAnnotationPresent(ValueConvert::class.java)) {
				val valueConvert = it.getAnnotation(ValueConvert::class.java)
				// The converter class is built with its no-argument constructor. If the result is
				// not an IValueConverter, the raw value is kept.
				val converter = valueConvert.converter.createInstance() as? IValueConverter
				if (converter != null) {
					value = converter.convert(value, valueConvert.parameter, example)
				}
			}

			when {
				value == null -> fieldPredicate = null

				gm.value == WithGenericMatcher.CustomMatcher.In -> {
					fieldPredicate = path.`in`(value)
				}

				gm.value == WithGenericMatcher.CustomMatcher.Between -> {
					val range = value as? Range<*>
					if (range == null) {
						fieldPredicate = null
					} else {
						val list = arrayListOf<Predicate?>()
						// Each bounded side adds one comparison, inclusive or strict: a range
						// closed at 1 and 10 gives >= 1 and <= 10, while an unbounded side adds
						// nothing.
						if (range.lowerBound.isBounded && range.lowerBound.isInclusive) {
							list.add(builder.greaterThanOrEqualTo(path as Expression<Comparable<Any>>, range.lowerBound.value.get() as Comparable<Any>))
						} else if (range.lowerBound.isBounded) {
							list.add(builder.greaterThan(path as Expression<Comparable<Any>>, range.lowerBound.value.get() as Comparable<Any>))
						}
						if (range.upperBound.isBounded && range.upperBound.isInclusive) {
							list.add(builder.lessThanOrEqualTo(path as Expression<Comparable<Any>>, range.upperBound.value.get() as Comparable<Any>))
						} else if (range.upperBound.isBounded) {
							list.add(builder.lessThan(path as Expression<Comparable<Any>>, range.upperBound.value.get() as Comparable<Any>))
						}
						// A range with both sides unbounded gives no predicate, and a single bound
						// is used without wrapping it in an and.
						fieldPredicate = when {
							list.isEmpty() -> null
							list.size == 1 -> list.first()
							else -> builder.and(*list.filterNotNull().toTypedArray())
						}
					}
				}

				// The ordered comparisons below need a Comparable value, so any other type is
				// skipped rather than compared.
				value !is Comparable<*> -> fieldPredicate = null

				else -> {
					value = value as Comparable<Any>
					fieldPredicate = when (gm.value) {
						WithGenericMatcher.CustomMatcher.GreaterThan -> builder.greaterThan(
							path as Expression<Comparable<Any>>, value
						)

						WithGenericMatcher.CustomMatcher.LessThan -> builder.lessThan(
							path as Expression<Comparable<Any>>, value
						)

						WithGenericMatcher.CustomMatcher.GreaterThanOrEqual -> builder.greaterThanOrEqualTo(
							path as Expression<Comparable<Any>>, value
						)

						WithGenericMatcher.CustomMatcher.LessThanOrEqual -> builder.lessThanOrEqualTo(
							path as Expression<Comparable<Any>>, value
						)

						WithGenericMatcher.CustomMatcher.NotEquals -> builder.notEqual(
							path as Expression<Comparable<Any>>, value
						)

						else -> builder.equal(path, value)
					}
				}
			}
			fieldPredicate
		} }.also {
			// Extra predicates are and-ed with the example predicate. When none apply, the example
			// predicate is returned unchanged.
			if (it.isNotEmpty()) {
				predicate = builder.and(*(arrayListOf(predicate) + it).toTypedArray())
			}
		}
		return predicate
	}
}
