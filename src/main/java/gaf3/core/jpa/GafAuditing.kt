/*
 * Embeddable pair of audit timestamps mapped to CREATED_AT and UPDATED_AT, which Spring Data
 * auditing fills on insert and update when auditing is active.
 */
package gaf3.core.jpa

import java.time.LocalDateTime
import javax.persistence.Column
import javax.persistence.Embeddable
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate

@Embeddable
class GafAuditing {
    @CreatedDate
    @Column(name = "CREATED_AT")
    var createdAt: LocalDateTime? = null         //创建时间
    @LastModifiedDate
    @Column(name = "UPDATED_AT")
    var updatedAt: LocalDateTime? = null         //更新时间
}
