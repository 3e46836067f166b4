/*
 * Builds a JPA Criteria predicate from an example object by combining Spring Data query-by-example
 * matching with extra comparison predicates driven by field annotations. toPredicate first derives
 * an ExampleMatcher from the example class's declared fields: fields with generic-matcher
 * annotations are removed from example matching, ignore-case settings are applied and, unless
 * exact is set, string-match modes come from annotations or a default. The example and this
 * matcher go to QueryByExamplePredicateBuilder. Each generic-matcher field then yields its own
 * predicate from its property value, which may be converted first. Null results are dropped and
 * the rest are and-ed with the example predicate.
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
import javax.persistence.criteria.Path
import javax.persistence.criteria.Predicate
import javax.persistence.criteria.Root
import kotlin.reflect.full.createInstance

/**
 * example must be non-null, because the example!! calls below throw otherwise; exact = true skips
 * all string-matcher settings, so the matcher keeps its default string matching.
 */
class QueryByExampleFindAllInlinedGetSpecClosure<T>(
    private val example: T,
    private val exact: Boolean,
) : Specification<T> {
    override fun toPredicate(root: Root<T>, query: CriteriaQuery<*>, builder: CriteriaBuilder): Predicate? {
        // The "db.matcher" system property may override the default string matcher
        val dbMatcher = System.getProperty("db.matcher")
            ?.let { kotlin.runCatching { ExampleMatcher.StringMatcher.valueOf(it) }.getOrElse { e -> println("!!!!!! warning: db.matcher invalid, $e !!!!!!"); null } }
        val defaultMatcher = dbMatcher ?: ExampleMatcher.StringMatcher.STARTING

        // ExampleMatcher is immutable and each with* call returns a new instance, so every step
        // reassigns this var.
        var exampleMatcher = ExampleMatcher.matching()

        example!!::class.java.let { cls ->
            cls.declaredFields.filter { it.isAnnotationPresent(WithIgnorePath::class.java) || it.isAnnotationPresent(WithGenericMatcher::class.java) || it.isAnnotationPresent(GenericMatchers::class.java) }.map { it.name }.toTypedArray().let { if (it.isNotEmpty()) exampleMatcher = exampleMatcher.withIgnorePaths(*it) }
            cls.declaredFields.filter { it.isAnnotationPresent(WithIgnoreCase::class.java) }.forEach { field ->
                field.getAnnotation(WithIgnoreCase::class.java).value.let { exampleMatcher = exampleMatcher.withMatcher(field.name, ExampleMatcher.GenericPropertyMatcher().ignoreCase(it)) }
            }
            // This returns from the let block only, so the example predicate is still built with
            // the matcher as it stands.
            if (exact) return@let
            // A class-level DEFAULT and a missing class annotation both resolve to defaultMatcher.
            exampleMatcher = cls.getAnnotation(WithStringMatcher::class.java)?.value?.let { if (it == ExampleMatcher.StringMatcher.DEFAULT) exampleMatcher.withStringMatcher(defaultMatcher) else exampleMatcher.withStringMatcher(it) } ?: exampleMatcher.withStringMatcher(defaultMatcher)
            // Per-field matchers are added after the class-level one, so a field's own setting
            // takes precedence for that path.
            cls.declaredFields.filter { it.isAnnotationPresent(WithStringMatcher::class.java) }.let { l ->
                l.forEach { f -> exampleMatcher = exampleMatcher.withMatcher(f.name, ExampleMatcher.GenericPropertyMatcher.of(f.getAnnotation(WithStringMatcher::class.java).value.let { if (it == ExampleMatcher.StringMatcher.DEFAULT) defaultMatcher else it })) }
            }
        }

        val exampleMatchPredicate = QueryByExamplePredicateBuilder.getPredicate(root, builder, Example.of(example, exampleMatcher))
        val genericMatchPredicates = mutableListOf<Predicate?>().apply {
            example!!::class.java.let { cls ->
                cls.declaredFields.filter { it.isAnnotationPresent(WithGenericMatcher::class.java) || it.isAnnotationPresent(GenericMatchers::class.java) }.forEach { field -> add(field.genericPredicate(builder) { fieldAnnotation ->
                    var exampleValue = BeanUtils.getPropertyDescriptor(cls, field.name)?.readMethod?.invoke(example)
                    // A non-blank field attribute on the annotation targets that entity attribute
                    // instead of the field's own name.
                    val fieldPath = (if (fieldAnnotation.field.isNotBlank()) root.get<Any>(fieldAnnotation.field) else root.get<Any>(field.name)) as Path<Comparable<Any>>

                    // A new converter is created for each field on each query; a converter class
                    // that is not an IValueConverter leaves the value unchanged.
                    if (field.isAnnotationPresent(ValueConvert::class.java)) {
                        field.getAnnotation(ValueConvert::class.java).let { valueConvert ->
                            (valueConvert.converter.createInstance() as? IValueConverter)?.let { exampleValue = it.convert(exampleValue, valueConvert.parameter, example) }
                        }
                    }

                    // A null value yields a null predicate, which filterNotNull removes later.
                    if (exampleValue == null) null else (
                        if (fieldAnnotation.value == WithGenericMatcher.CustomMatcher.In) fieldPath.`in`(exampleValue) else {
                            // Between needs a Range; any other type yields null. For example,
                            // Range.closed(1, 5) gives value >= 1 and value <= 5, while an
                            // unbounded range adds nothing and so yields null.
                            if (fieldAnnotation.value == WithGenericMatcher.CustomMatcher.Between) {
                                (exampleValue as? Range<Comparable<Any>>)?.let { rValue ->
                                    mutableListOf<Predicate>().let {
                                        rValue.lowerBound.let { lb -> when {
                                            lb.isBounded && lb.isInclusive -> it.add(builder.greaterThanOrEqualTo(fieldPath, lb.value.get()))
                                            lb.isBounded -> it.add(builder.greaterThan(fieldPath, lb.value.get()))
                                        } }
                                        rValue.upperBound.let { ub -> when {
                                            ub.isBounded && ub.isInclusive -> it.add(builder.lessThanOrEqualTo(fieldPath, ub.value.get()))
                                            ub.isBounded -> it.add(builder.lessThan(fieldPath, ub.value.get()))
                                        } }
                                        when {
                                            it.isEmpty() -> null
                                            it.size == 1 -> it[0]
                                            else -> builder.and(*it.toTypedArray())
                                        }
                                    }
                                }
                            } else {
                                exampleValue?.let { fieldValue ->
                                    when (fieldValue) {
                                        // A non-Comparable value yields no predicate even when the
                                        // matcher falls through to equality.
                                        !is Comparable<*> -> null
                                        else -> (fieldValue as Comparable<Any>).let { fv -> when (fieldAnnotation.value) {
                                            WithGenericMatcher.CustomMatcher.GreaterThan -> builder.greaterThan(fieldPath, fv)
                                            WithGenericMatcher.CustomMatcher.LessThan -> builder.lessThan(fieldPath, fv)
                                            WithGenericMatcher.CustomMatcher.GreaterThanOrEqual -> builder.greaterThanOrEqualTo(fieldPath, fv)
                                            WithGenericMatcher.CustomMatcher.LessThanOrEqual -> builder.lessThanOrEqualTo(fieldPath, fv)
                                            WithGenericMatcher.CustomMatcher.NotEquals -> builder.notEqual(fieldPath, fv)
                                            else -> builder.equal(fieldPath, fieldValue)
                                        } }
                                    }
                                }
                            }
                        }
                    )
                }) }
            }
        }.filterNotNull().toTypedArray()

        // With no generic predicates, the example predicate is returned unchanged.
        return if (genericMatchPredicates.isEmpty()) exampleMatchPredicate else builder.and(exampleMatchPredicate, *genericMatchPredicates)
    }
}
