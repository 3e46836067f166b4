/*
 * Runtime field annotation that groups several WithGenericMatcher entries under one ExampleMatcher
 * match mode, ALL by default, so every matcher must hold unless ANY is chosen.
 */
package gaf3.core.jpa.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target
import org.springframework.data.domain.ExampleMatcher

@Retention(AnnotationRetention.RUNTIME)
@Target(allowedTargets = [(AnnotationTarget.FIELD)])
@MustBeDocumented
annotation class GenericMatchers(vararg val value: WithGenericMatcher,
                                 val matchMode: ExampleMatcher.MatchMode = ExampleMatcher.MatchMode.ALL)
