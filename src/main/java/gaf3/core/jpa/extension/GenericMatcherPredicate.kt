package gaf3.core.jpa.extension

import gaf3.core.jpa.annotation.GenericMatchers
import gaf3.core.jpa.annotation.WithGenericMatcher
import java.lang.reflect.Field
import javax.persistence.criteria.CriteriaBuilder
import javax.persistence.criteria.Predicate
import org.springframework.data.domain.ExampleMatcher

/**
 * A field's generic predicate: one for its WithGenericMatcher and one for each matcher of its GenericMatchers,
 * joined as the GenericMatchers' matchMode says (ALL: and, ANY: or)
 */
internal fun Field.genericPredicate(builder: CriteriaBuilder, predicate: (WithGenericMatcher) -> Predicate?): Predicate? {
    // Finds the field's WithGenericMatcher and GenericMatchers; each yields one predicate, and a
    // null predicate is dropped.
    val matchers = getAnnotation(GenericMatchers::class.java)
    val predicates = (listOfNotNull(getAnnotation(WithGenericMatcher::class.java)) + matchers?.value.orEmpty())
        .mapNotNull(predicate)
        .toTypedArray()
    return when {
        // With zero or one predicate nothing is joined; zero gives null, so the field adds no
        // condition.
        predicates.size <= 1 -> predicates.firstOrNull()
        // Several predicates come only from GenericMatchers, so its matchMode decides: only ANY
        // joins with or.
        matchers?.matchMode == ExampleMatcher.MatchMode.ANY -> builder.or(*predicates)
        else -> builder.and(*predicates)
    }
}
