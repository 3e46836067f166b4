/*
 * Entities that subclass this inherit an embedded auditing value, and Spring Data's auditing
 * listener is attached to their lifecycle events.
 */
package gaf3.core.jpa

import javax.persistence.Embedded
import javax.persistence.EntityListeners
import javax.persistence.MappedSuperclass
import org.springframework.data.jpa.domain.support.AuditingEntityListener

@MappedSuperclass
@EntityListeners(AuditingEntityListener::class)
abstract class GafTimestamp {

    /**
     * Starts non-null, so a newly built entity already holds an embedded instance.
     */
    @Embedded
    var auditing: GafAuditing? = GafAuditing()   //创建与更新时间
}
