/*
 * Builds a JPA criteria predicate from an example object by combining Spring Data's
 * query-by-example predicate with extra comparison predicates driven by annotations on the example
 * class's declared fields. Reflection over those fields first assembles an ExampleMatcher. Fields
 * with generic-matcher annotations are excluded from that matcher and instead read through their
 * bean getter, optionally converted, and turned into In, Between, comparison or equality
 * predicates. All results are ANDed with the example predicate, and the exact flag decides whether
 * string matchers apply.
 */
package gaf3.core.jpa.extension

import gaf3.core.jpa.annotation.GenericMatchers
import gaf3.core.jpa.annotation.ValueConvert
import gaf3.core.jpa.annotation.WithGenericMatcher
import gaf3.core.jpa.annotation.WithIgnoreCase
import gaf3.core.jpa.annotation.WithIgnorePath
import gaf3.core.jpa.annotation.WithStringMatcher
import gaf3.core.jpa.converter.IValueConverter
import javax.persistence.criteria.CriteriaBuilder
import javax.persistence.criteria.CriteriaQuery
import javax.persistence.criteria.Expression
import javax.persistence.criteria.Predicate
import javax.persistence.criteria.Root
import kotlin.reflect.full.createInstance
import org.springframework.beans.BeanUtils
import org.springframework.data.domain.Example
import org.springframework.data.domain.ExampleMatcher
import org.springframework.data.domain.ExampleMatcher.StringMatcher
import org.springframework.data.domain.Range
import org.springframework.data.jpa.convert.QueryByExamplePredicateBuilder
import org.springframework.data.jpa.domain.Specification

/**
 * Spring QueryByExample mod, support Generic matcher
 */
class QueryByExampleCountInlinedGetSpecClosure<T>(
    private val example: Any,
    private val exact: Boolean
) : Specification<T> {

    /**
     * Only fields declared directly on the example's runtime class are inspected, so annotations
     * on inherited fields have no effect here.
     */
    override fun toPredicate(root: Root<T>, query: CriteriaQuery<*>, builder: CriteriaBuilder): Predicate? {
        // The fallback string matcher comes from the db.matcher system property, matched by enum
        // name; for example "CONTAINING" gives StringMatcher.CONTAINING, while "foo" prints a
        // warning and, like an absent property, falls back to STARTING.
        val defaultMatcher = System.getProperty("db.matcher")?.let {
            runCatching {
                StringMatcher.valueOf(it)
            }.onFailure {
                println("!!!!!! warning: db.matcher invalid, $it !!!!!!")
            }.getOrNull()
        } ?: StringMatcher.STARTING

        val cls = example::class.java

        var matcher = ExampleMatcher.matching()

        // Fields handled by the custom predicates below are ignored by the example matcher so they
        // are not also matched as plain example values.
        val ignorePaths = cls.declaredFields
            .filter { it.isAnnotationPresent(WithIgnorePath::class.java) || it.isAnnotationPresent(WithGenericMatcher::class.java) || it.isAnnotationPresent(GenericMatchers::class.java) }
            .map { it.name }
            .toTypedArray()

        if (ignorePaths.isNotEmpty()) {
            matcher = matcher.withIgnorePaths(*ignorePaths)
        }

        cls.declaredFields
            .filter { it.isAnnotationPresent(WithIgnoreCase::class.java) }
            .forEach {
                val value = it.getAnnotation(WithIgnoreCase::class.java).value
                // Sets a case-sensitivity matcher for each field annotated with WithIgnoreCase,
                // using the annotation's value.
                matcher = matcher.withMatcher(it.name, ExampleMatcher.GenericPropertyMatcher().ignoreCase(value))
            }

        // In exact mode no string matcher is set, so strings keep ExampleMatcher's default
        // equality matching.
        if (!exact) {
            // A class-level WithStringMatcher sets the matcher for all strings; its DEFAULT value
            // means the system-property fallback, not Spring's DEFAULT. Without the annotation the
            // fallback applies too.
            matcher = cls.getAnnotation(WithStringMatcher::class.java)?.let {
                if (it.value == StringMatcher.DEFAULT) {
                    matcher.withStringMatcher(defaultMatcher)
                } else {
                    matcher.withStringMatcher(it.value)
                }
            } ?: matcher.withStringMatcher(defaultMatcher)

            cls.declaredFields
                .filter { it.isAnnotationPresent(WithStringMatcher::class.java) }
                .forEach {
                    val value = it.getAnnotation(WithStringMatcher::class.java).value
                    // Per-field WithStringMatcher follows the same DEFAULT-to-fallback mapping as
                    // the class-level annotation.
                    val fieldMatcher = if (value == StringMatcher.DEFAULT) {
                        defaultMatcher
                    } else {
                        value
                    }
                    matcher = matcher.withMatcher(it.name, ExampleMatcher.GenericPropertyMatcher.of(fieldMatcher))
                }
        }

        // The example is cast unchecked to T; only the fields not listed in ignorePaths take part
        // in this predicate.
        val predicate1 = QueryByExamplePredicateBuilder.getPredicate(root, builder, Example.of(example as T, matcher))

        val predicates = cls.declaredFields
            .filter { it.isAnnotationPresent(WithGenericMatcher::class.java) || it.isAnnotationPresent(GenericMatchers::class.java) }
            .mapNotNull { it.genericPredicate(builder) { genericMatcher ->
                var value: Any? = BeanUtils.getPropertyDescriptor(cls, it.name)?.readMethod?.invoke(example)

                // A non-blank field in the generic matcher annotation targets that entity
                // attribute instead of the attribute named like the example field.
                val path = if (genericMatcher.field.isNotBlank()) {
                    root.get<Any>(genericMatcher.field)
                } else {
                    root.get<Any>(it.name)
                }

                // The converter class is instantiated on every call through its no-argument
                // construction, and a class that is not an IValueConverter leaves the value
                // unchanged. The converter also receives the annotation parameter and the whole
                // example.
                if (it.isAnnotationPresent(ValueConvert::class.java)) {
                    val annotation = it.getAnnotation(ValueConvert::class.java)
                    val converter = (annotation.converter.createInstance() as? IValueConverter)
                    converter?.let { convert ->
                        value = convert.convert(value, annotation.parameter, example)
                    }
                }

                when {
                    // A null value, whether read or converted, produces no predicate from this
                    // lambda.
                    value == null -> null
                    genericMatcher.value == WithGenericMatcher.CustomMatcher.In -> path.`in`(value)
                    // Between needs a Range; any other value type yields null. For example,
                    // Range.closed(1, 5) gives >= 1 and <= 5, and Range.rightOpen(1, 5) gives >= 1
                    // and < 5.
                    genericMatcher.value == WithGenericMatcher.CustomMatcher.Between -> (value as? Range<Comparable<Any>>)?.let { range ->
                        val list = arrayListOf<Predicate>()
                        if (range.lowerBound.isBounded && range.lowerBound.isInclusive) {
                            list.add(
                                builder.greaterThanOrEqualTo(
                                    path as Expression<Comparable<Any>>,
                                    range.lowerBound.value.get()
                                )
                            )
                        } else if (range.lowerBound.isBounded) {
                            list.add(
                                builder.greaterThan(
                                    path as Expression<Comparable<Any>>,
                                    range.lowerBound.value.get()
                                )
                            )
                        }
                        if (range.upperBound.isBounded && range.upperBound.isInclusive) {
                            list.add(
                                builder.lessThanOrEqualTo(
                                    path as Expression<Comparable<Any>>,
                                    range.upperBound.value.get()
                                )
                            )
                        } else if (range.upperBound.isBounded) {
                            list.add(
                                builder.lessThan(
                                    path as Expression<Comparable<Any>>,
                                    range.upperBound.value.get()
                                )
                            )
                        }
                        when {
                            // A range unbounded on both sides adds no condition, and one bounded
                            // side is returned without wrapping it in an and.
                            list.isEmpty() -> null
                            list.size == 1 -> list.first()
                            else -> builder.and(*list.toTypedArray())
                        }
                    }

                    // The remaining comparison matchers only build a predicate for Comparable
                    // values; anything else is skipped.
                    value !is Comparable<*> -> null
                    else -> {
                        // Matcher kinds not listed here fall through to a plain equality test.
                        when (genericMatcher.value) {
                            WithGenericMatcher.CustomMatcher.GreaterThan -> builder.greaterThan(
                                path as Expression<Comparable<Any>>,
                                value as Comparable<Any>
                            )
                            WithGenericMatcher.CustomMatcher.LessThan -> builder.lessThan(
                                path as Expression<Comparable<Any>>,
                                value as Comparable<Any>
                            )
                            WithGenericMatcher.CustomMatcher.GreaterThanOrEqual -> builder.greaterThanOrEqualTo(
                                path as Expression<Comparable<Any>>,
                                value as Comparable<Any>
                            )
                            WithGenericMatcher.CustomMatcher.LessThanOrEqual -> builder.lessThanOrEqualTo(
                                path as Expression<Comparable<Any>>,
                                value as Comparable<Any>
                            )
                            WithGenericMatcher.CustomMatcher.NotEquals -> builder.notEqual(
                                path as Expression<Comparable<Any>>,
                                value as Comparable<Any>
                            )
                            else -> builder.equal(path, value)
                        }
                    }
                }
            } }
            .toTypedArray()

        // With no custom predicates, the example predicate is returned on its own rather than
        // wrapped in a single-element and.
        return if (predicates.isEmpty()) {
            predicate1
        } else {
            builder.and(predicate1, *predicates)
        }
    }
}
