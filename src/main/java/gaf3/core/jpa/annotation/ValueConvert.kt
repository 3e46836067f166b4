/*
 * Runtime-retained field annotation carrying a converter class, Void::class by default, and a
 * free-form string parameter, both readable by reflection.
 */
package gaf3.core.jpa.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target
import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
@Target(allowedTargets = [(AnnotationTarget.FIELD)])
@MustBeDocumented
annotation class ValueConvert(val converter: KClass<*> = Void::class,
                              val parameter: String = "")
