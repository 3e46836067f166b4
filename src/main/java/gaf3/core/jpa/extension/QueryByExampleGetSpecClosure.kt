/*
 * Builds a JPA Criteria predicate from an example entity object, combining Spring Data's
 * query-by-example matching with extra comparison predicates driven by field annotations. One part
 * configures an ExampleMatcher from annotations on the example's class and fields, plus an
 * optional system property. Another part turns each field carrying a generic-matcher annotation
 * into a comparison, range or IN predicate. Those fields are excluded from the example match so
 * they are not also compared by equality. All resulting predicates are joined with AND.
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
import javax.persistence.criteria.Predicate
import javax.persistence.criteria.Root
import kotlin.reflect.full.createInstance
import org.springframework.beans.BeanUtils
import org.springframework.data.domain.Example
import org.springframework.data.domain.ExampleMatcher
import org.springframework.data.domain.ExampleMatcher.GenericPropertyMatcher
import org.springframework.data.domain.ExampleMatcher.StringMatcher
import org.springframework.data.domain.Range
import org.springframework.data.jpa.convert.QueryByExamplePredicateBuilder
import org.springframework.data.jpa.domain.Specification

/**
 * Wraps one example object as a Specification. When exact is true, string properties keep the
 * matcher's default equality comparison instead of the configured partial string matching.
 */
class QueryByExampleGetSpecClosure<T>(
    private val example: T,
    private val exact: Boolean,
): Specification<T> {

    /**
     * Reflects over the example's declared fields on every call, so the predicate reflects the
     * example's current property values. The example must be non-null, because the `!!` calls
     * would throw otherwise.
     */
    override fun toPredicate(root: Root<T>, query: CriteriaQuery<*>, builder: CriteriaBuilder): Predicate? {
        // the "db.matcher" system property may override the default string matcher
        val dbMatcher = (System.getProperty("db.matcher")
            ?.let {
                // An unknown enum name makes valueOf throw. The failure is printed and turned into
                // null, so an invalid setting quietly falls back to the default matcher.
                runCatching {
                    StringMatcher.valueOf(it)
                }.onFailure { println("!!!!!! warning: db.matcher invalid, ${it} !!!!!!") }.getOrNull()
            })

        val matcher = dbMatcher ?: StringMatcher.STARTING

        var exampleMatcher = ExampleMatcher.matching()

        // declaredFields covers only fields declared directly on the example's class, so
        // annotations on superclass fields are not seen.
        val allFields = example!!::class.java.declaredFields

        // Fields handled by generic matchers are removed from example matching, so that, for
        // example, a lower bound value is not also required to be equal.
        allFields.filter {
            it.isAnnotationPresent(WithIgnorePath::class.java) || it.isAnnotationPresent(WithGenericMatcher::class.java) || it.isAnnotationPresent(GenericMatchers::class.java)
        }.map {
            it.name
        }.toTypedArray().let {
            // withIgnorePaths is only called when at least one path exists.
            if (it.isNotEmpty()) {
                exampleMatcher = exampleMatcher.withIgnorePaths(*it)
            }
        }

        allFields.filter {
            it.isAnnotationPresent(WithIgnoreCase::class.java)
        }.forEach {
            val value = it.getAnnotation(WithIgnoreCase::class.java).value
            // A later withMatcher for the same field name, from WithStringMatcher below, replaces
            // this one. When both annotations are on the same field, the case setting is lost in
            // non-exact mode.
            exampleMatcher = exampleMatcher.withMatcher(it.name, GenericPropertyMatcher().ignoreCase(value))
        }

        if (!exact) {
            val anno = example!!::class.java.getAnnotation(WithStringMatcher::class.java)

            exampleMatcher = anno?.let {
                // StringMatcher.DEFAULT on the class annotation means "use the system-property or
                // STARTING matcher" rather than Spring's equality default.
                if (it.value == StringMatcher.DEFAULT) {
                    exampleMatcher.withStringMatcher(matcher)
                } else {
                    exampleMatcher.withStringMatcher(it.value)
                }
            } ?: exampleMatcher.withStringMatcher(matcher)

            // Per-field string matchers override the class-wide one set just above. DEFAULT again
            // resolves to the global matcher.
            allFields.filter {
                it.isAnnotationPresent(WithStringMatcher::class.java)
            }.forEach {
                val value = it.getAnnotation(WithStringMatcher::class.java).value
                val fieldMatcher = if (value == StringMatcher.DEFAULT) {
                    matcher
                } else {
                    value
                }
                exampleMatcher = exampleMatcher.withMatcher(it.name, GenericPropertyMatcher.of(fieldMatcher))
            }
        }

        // Null properties of the example are skipped by Spring's default null handling, so they
        // add no restriction.
        val exampleMatchPredicate = QueryByExamplePredicateBuilder.getPredicate(root, builder, Example.of(example, exampleMatcher))

        // mapNotNull drops any field whose predicate comes back null, so such fields add no
        // restriction.
        val genericMatchPredicates = allFields.filter {
            it.isAnnotationPresent(WithGenericMatcher::class.java) || it.isAnnotationPresent(GenericMatchers::class.java)
        }.mapNotNull { it.genericPredicate(builder) { anno ->
            val descriptor = BeanUtils.getPropertyDescriptor(example!!::class.java, it.name)
            var value = descriptor?.readMethod?.invoke(example)

            // A non-blank field in the annotation lets the Java field target a differently named
            // entity attribute.
            val path = if (anno.field.isNotBlank()) {
                root.get<Comparable<Any>>(anno.field)
            } else {
                root.get<Comparable<Any>>(it.name)
            }

            // The converter is instantiated on every call through its no-arg constructor and
            // receives the raw value, the annotation parameter and the whole example. A converter
            // class that is not an IValueConverter leaves the value unchanged.
            if (it.isAnnotationPresent(ValueConvert::class.java)) {
                val vc = it.getAnnotation(ValueConvert::class.java)
                (vc.converter.createInstance() as? IValueConverter)?.let {
                   value = it.convert(value, vc.parameter, example)
                }
            }

            when {
                // A null value, including one returned by a converter, yields no predicate.
                value == null -> {
                    null
                }
                anno.value == WithGenericMatcher.CustomMatcher.In -> {
                    // The value is passed to `in` as a single argument, so it must already be the
                    // collection or array the path is compared against.
                    path.`in`(value)
                }
                anno.value == WithGenericMatcher.CustomMatcher.Between -> {
                    // For example, a range inclusive from 1 and exclusive to 5 produces path >= 1
                    // AND path < 5. An unbounded side adds nothing, and a value that is not a
                    // Range yields no predicate.
                    if (value is Range<*>) {
                        val range = value as Range<Comparable<Any>>
                        val ps = mutableListOf<Predicate>()

                        if (range.lowerBound.isBounded && range.lowerBound.isInclusive) {
                            ps.add(builder.greaterThanOrEqualTo(path, range.lowerBound.value.get()))
                        } else if (range.lowerBound.isBounded) {
                            ps.add(builder.greaterThan(path, range.lowerBound.value.get()))
                        }

                        if (range.upperBound.isBounded && range.upperBound.isInclusive) {
                            ps.add(builder.lessThanOrEqualTo(path, range.upperBound.value.get()))
                        } else if (range.upperBound.isBounded) {
                            ps.add(builder.lessThan(path, range.upperBound.value.get()))
                        }

                        when {
                            // A range with both sides unbounded places no restriction.
                            ps.isEmpty() -> {
                                null
                            }
                            ps.size == 1 -> {
                                ps.first()
                            }
                            else -> {
                                builder.and(*ps.toTypedArray())
                            }
                        }
                    } else {
                        null
                    }
                }
                // Comparison operators need Comparable values, so any other type is silently
                // skipped.
                value !is Comparable<*> -> {
                    null
                }
                else -> {
                    run {
                        value as Comparable<Any>

                        when {
                            anno.value == WithGenericMatcher.CustomMatcher.GreaterThan -> {
                                builder.greaterThan(path, value)
                            }
                            anno.value == WithGenericMatcher.CustomMatcher.LessThan -> {
                                builder.lessThan(path, value)
                            }
                            anno.value == WithGenericMatcher.CustomMatcher.GreaterThanOrEqual -> {
                                builder.greaterThanOrEqualTo(path, value)
                            }
                            anno.value == WithGenericMatcher.CustomMatcher.LessThanOrEqual -> {
                                builder.lessThanOrEqualTo(path, value)
                            }
                            anno.value == WithGenericMatcher.CustomMatcher.NotEquals -> {
                                builder.notEqual(path, value)
                            }
                            else -> {
                                // Any other matcher kind falls back to equality.
                                builder.equal(path, value)
                            }
                        }
                    }
                }
            }
        } }

        val os = listOf(exampleMatchPredicate) + genericMatchPredicates

        // The example predicate is returned alone when no generic predicates exist, which avoids
        // wrapping a single predicate in AND.
        return if (genericMatchPredicates.isEmpty()) {
             exampleMatchPredicate
        } else {
            builder.and(*os.toTypedArray())
        }
    }

}
