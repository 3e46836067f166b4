/*
 * Mapped superclass that adds a nullable ORDER_NUM column to GafTimestamp entities and defaults it
 * before the first insert.
 */
package gaf3.core.jpa

import gaf3.core.jpa.annotation.WithIgnorePath
import javax.persistence.Column
import javax.persistence.MappedSuperclass
import javax.persistence.PrePersist

@MappedSuperclass
abstract class GafSortedTimestamp : GafTimestamp(), GafSortable {

    @WithIgnorePath
    @Column(name = "ORDER_NUM")
    override var orderNum: Int? = null

    @PrePersist
    open fun insertOrder() {
        // An explicit value is kept, and only null becomes 0.
        orderNum = orderNum ?: 0
    }
}
