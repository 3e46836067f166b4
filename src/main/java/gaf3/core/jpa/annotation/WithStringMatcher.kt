/*
 * Defines a runtime annotation for classes or fields that carries a Spring Data ExampleMatcher
 * string-matching mode, with StringMatcher.DEFAULT used when none is given.
 */
package gaf3.core.jpa.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target
import org.springframework.data.domain.ExampleMatcher

/**
 * RUNTIME retention keeps the annotation readable by reflection while the program runs.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(allowedTargets = [AnnotationTarget.CLASS, AnnotationTarget.FIELD])
@MustBeDocumented
annotation class WithStringMatcher(val value: ExampleMatcher.StringMatcher = ExampleMatcher.StringMatcher.DEFAULT)
