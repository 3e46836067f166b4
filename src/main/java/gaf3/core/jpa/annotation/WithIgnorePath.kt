/*
 * Runtime-retained field annotation with no members, so the only thing it conveys is whether a
 * field carries it when inspected by reflection.
 */
package gaf3.core.jpa.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target

@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(allowedTargets = [(AnnotationTarget.FIELD)])
annotation class WithIgnorePath
