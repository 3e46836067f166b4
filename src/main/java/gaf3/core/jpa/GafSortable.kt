/*
 * Contract for entities that expose a nullable integer sort position.
 */
package gaf3.core.jpa

interface GafSortable {
    var orderNum: Int?
}
