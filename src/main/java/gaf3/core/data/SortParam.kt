/*
 * Sort input stored as a direction name and property names, which toSort turns into a Spring Sort.
 */
package gaf3.core.data

import org.springframework.data.domain.Sort

class SortParam {
    /**
     * toSort parses this with Sort.Direction.fromString, which accepts asc or desc in any letter
     * case and throws on any other value.
     */
    var direction: String = "ASC"
    var property: Array<String> = arrayOf()

    companion object {
        fun by(direction: Sort.Direction, vararg properties: String): SortParam {
            return SortParam().apply {
                this.direction = direction.name
                this.property = arrayOf(*properties)
            }
        }

        fun by(vararg properties: String): SortParam {
            return by(Sort.Direction.ASC, *properties)
        }
    }
    fun toSort(): Sort {
        return Sort.by(Sort.Direction.fromString(direction), *property)
    }
}
