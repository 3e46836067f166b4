/*
 * Runtime-retained field annotation that selects a comparison from CustomMatcher, Equals by
 * default, plus an optional field name string, both readable by reflection.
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
annotation class WithGenericMatcher(val value: CustomMatcher = CustomMatcher.Equals,
                                    val field: String = "") {
    /**
     * Lists the eight comparisons that the annotation can select.
     */
    enum class CustomMatcher {
        Equals, NotEquals, GreaterThan, GreaterThanOrEqual, LessThan, LessThanOrEqual, In, Between
    }
}
