/*
 * Runtime-retained field annotation holding one boolean, true by default, so just placing it on a
 * field yields true when read by reflection.
 */
package gaf3.core.jpa.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.RUNTIME)
@Target(allowedTargets = [(AnnotationTarget.FIELD)])
@MustBeDocumented
annotation class WithIgnoreCase(val value: Boolean = true)
