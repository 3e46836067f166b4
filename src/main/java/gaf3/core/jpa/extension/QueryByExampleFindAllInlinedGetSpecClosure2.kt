/*
 * Builds a JPA criteria predicate from an example object, steered by annotations on that object's
 * class and fields. First it assembles a Spring Data ExampleMatcher: which fields to skip, which
 * to match ignoring case and, unless exact matching is asked for, which string matching mode to
 * use. The example predicate comes from QueryByExamplePredicateBuilder. Fields carrying generic
 * matcher annotations are left out of it and turned into separate comparison, IN or range
 * predicates, which are ANDed onto the example predicate.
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

/**
 * The example must be an instance of the entity type T, because it is cast to T when it is wrapped
 * in an Example. When exact is true, strings use the matcher's default matching and the string
 * matcher annotations are not read.
 */
class QueryByExampleFindAllInlinedGetSpecClosure2<T>(
    private val example: Any,
    private val exact: Boolean
) : Specification<T> {

    override fun toPredicate(root: Root<T>, query: CriteriaQuery<*>, builder: CriteriaBuilder): Predicate? {

        // The system property is read on every call. A name that is not a StringMatcher constant
        // prints a warning and falls back to STARTING, as does a missing property.
        val defaultMatcher = System.getProperty("db.matcher")
            ?.let { runCatching { ExampleMatcher.StringMatcher.valueOf(it) }.onFailure { println("!!!!!! warning: db.matcher invalid, $it !!!!!!") }.getOrNull() }
            ?: ExampleMatcher.StringMatcher.STARTING

        val cls = example::class.java

        var matcher: ExampleMatcher = ExampleMatcher.matching()

        // IgnorePath

        val ignorePaths = cls.declaredFields
            .filter {
                // Fields with generic matcher annotations are ignored here so the example
                // predicate does not also compare them. They get their own predicates further
                // down.
                it.isAnnotationPresent(WithIgnorePath::class.java) ||
                        it.isAnnotationPresent(WithGenericMatcher::class.java) ||
                        it.isAnnotationPresent(GenericMatchers::class.java)
            }
            .map { it.name }
            .toTypedArray()

        if (ignorePaths.isNotEmpty()) {
            matcher = matcher.withIgnorePaths(*ignorePaths)
        }

        // IgnoreCase

        cls.declaredFields
            .filter { it.isAnnotationPresent(WithIgnoreCase::class.java) }
            .forEach {
                val ignoreCase = it.getAnnotation(WithIgnoreCase::class.java).value
                // Sets a per-field case rule by field name. The field path is the Java field name,
                // so it must match the entity attribute name.
                matcher = matcher.withMatcher(it.name, ExampleMatcher.GenericPropertyMatcher().ignoreCase(ignoreCase))
            }

        // StringMatcher

        if (!exact) {
            // A class-level DEFAULT, or no class annotation at all, means the system-property
            // matcher, for example CONTAINING when db.matcher=CONTAINING. Any other value applies
            // to every string field.
            matcher = cls.getAnnotation(WithStringMatcher::class.java)?.let {
                if (it.value == ExampleMatcher.StringMatcher.DEFAULT) {
                    matcher.withStringMatcher(defaultMatcher)
                } else {
                    matcher.withStringMatcher(it.value)
                }
            } ?: matcher.withStringMatcher(defaultMatcher)

            cls.declaredFields
                .filter { it.isAnnotationPresent(WithStringMatcher::class.java) }
                .forEach {
                    var fieldMatcher = it.getAnnotation(WithStringMatcher::class.java).value
                    if (fieldMatcher == ExampleMatcher.StringMatcher.DEFAULT) {
                        fieldMatcher = defaultMatcher
                    }
                    // Field-level matchers are applied after the class-level one, so they take
                    // precedence for their own field.
                    matcher = matcher.withMatcher(it.name, ExampleMatcher.GenericPropertyMatcher.of(fieldMatcher))
                }
        }

        // Null fields and ignored paths add no condition to this predicate.
        val predicate = QueryByExamplePredicateBuilder.getPredicate(root, builder, Example.of(example as T, matcher))

        // GenericMatcher

        val predicates = cls.declaredFields
            .filter { it.isAnnotationPresent(WithGenericMatcher::class.java) || it.isAnnotationPresent(GenericMatchers::class.java) }
            .mapNotNull { it.genericPredicate(builder) { genericMatcher ->
                val beanProp = BeanUtils.getPropertyDescriptor(cls, it.name)
                // The value is read through the bean getter. With no readable property the value
                // is null, though a converter below still receives it.
                val valueObj = beanProp?.readMethod?.invoke(example)
                val fieldRef = if (genericMatcher.field.isNotBlank()) {
                    // A non-blank field in the annotation points the predicate at a different
                    // entity attribute than the example field's own name.
                    root.get<Any?>(genericMatcher.field)
                } else {
                    root.get<Any?>(it.name)
                }

                var finalValueObj = valueObj
                if (it.isAnnotationPresent(ValueConvert::class.java)) {
                    val valueConvert = it.getAnnotation(ValueConvert::class.java)
                    // The converter is built through its no-argument constructor. If the class
                    // does not implement IValueConverter, the raw value is used.
                    val converter = valueConvert.converter.createInstance() as? IValueConverter
                    if (converter != null) {
                        finalValueObj = converter.convert(valueObj, valueConvert.parameter, example)
                    }
                }

                // Returning null here adds no predicate for this field, so a null value leaves the
                // attribute unconstrained.
                if (finalValueObj == null) {
                    null
                } else {
                    @Suppress("UNCHECKED_CAST")
                    when (genericMatcher.value) {
                        WithGenericMatcher.CustomMatcher.In -> fieldRef.`in`(finalValueObj)
                        // Each bounded side becomes one comparison. For a lower bound of 10
                        // (inclusive) and an upper bound of 20 (exclusive), the result is field >=
                        // 10 AND field < 20. A Range unbounded on both sides, or a value that is
                        // not a Range, yields null.
                        WithGenericMatcher.CustomMatcher.Between -> {
                            (finalValueObj as? Range<Comparable<Any>>)?.let { range ->
                                val rangePredicates = mutableListOf<Predicate>()

                                if (range.lowerBound.isBounded && range.lowerBound.isInclusive) {
                                    rangePredicates += builder.greaterThanOrEqualTo(fieldRef as Expression<Comparable<Any>>, range.lowerBound.value.get())
                                } else if (range.lowerBound.isBounded) {
                                    rangePredicates += builder.greaterThan(fieldRef as Expression<Comparable<Any>>, range.lowerBound.value.get())
                                }

                                if (range.upperBound.isBounded && range.upperBound.isInclusive) {
                                    rangePredicates += builder.lessThanOrEqualTo(fieldRef as Expression<Comparable<Any>>, range.upperBound.value.get())
                                } else if (range.upperBound.isBounded) {
                                    rangePredicates += builder.lessThan(fieldRef as Expression<Comparable<Any>>, range.upperBound.value.get())
                                }

                                // With a single bound, the lone comparison is returned as is
                                // rather than wrapped in an AND.
                                if (rangePredicates.isEmpty()) {
                                    null
                                } else if (rangePredicates.size == 1) {
                                    rangePredicates.first()
                                } else {
                                    builder.and(*rangePredicates.toTypedArray())
                                }
                            }
                        }
                        else -> {
                            (finalValueObj as? Comparable<Any>)?.let { finalValue ->
                                @Suppress("UNCHECKED_CAST")
                                when (genericMatcher.value) {
                                    // Only values that implement Comparable reach here. Any other
                                    // value makes the let return null, so that field gets no
                                    // predicate, not even an equality.
                                    WithGenericMatcher.CustomMatcher.GreaterThan -> builder.greaterThan(fieldRef as Expression<Comparable<Any>>, finalValue)
                                    WithGenericMatcher.CustomMatcher.LessThan -> builder.lessThan(fieldRef as Expression<Comparable<Any>>, finalValue)
                                    WithGenericMatcher.CustomMatcher.GreaterThanOrEqual -> builder.greaterThanOrEqualTo(fieldRef as Expression<Comparable<Any>>, finalValue)
                                    WithGenericMatcher.CustomMatcher.LessThanOrEqual -> builder.lessThanOrEqualTo(fieldRef as Expression<Comparable<Any>>, finalValue)
                                    WithGenericMatcher.CustomMatcher.NotEquals -> builder.notEqual(fieldRef as Expression<Comparable<Any>>, finalValue)
                                    else -> builder.equal(fieldRef, finalValueObj)
                                }
                            }
                        }
                    }
                }
            } }
            .toTypedArray()

        // With no extra predicates, the example predicate is returned alone. Otherwise everything
        // is combined with AND.
        return if (predicates.isEmpty()) {
            predicate
        } else {
            builder.and(predicate, *predicates)
        }
    }
}
