/*
 * Holds skip/limit paging input with optional sorting and converts it to a Spring PageRequest;
 * sortBy calls return this for chaining, and only the first one sets the sort.
 */
package gaf3.core.data

import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort

class PageParam {
    var skip: Int = 0
    var limit: Int = 100
    var exact: Boolean = true
    var sort: SortParam? = null

    /**
     * Keeps any sort that is already set, so the first sortBy call wins.
     */
    fun sortBy(direction: Sort.Direction, vararg properties: String): PageParam {
        if (sort == null) {
            sort = SortParam.by(direction, *properties)
        }
        return this
    }

    fun sortBy(vararg properties: String): PageParam {
        if (sort == null) {
            sort = SortParam.by(*properties)
        }
        return this
    }

    // Page index is derived from the skip offset; sorting applies only when properties are set
    fun toPageRequest(): PageRequest {
        // The page index rounds down: skip 250 with limit 100 gives page 2, so an offset that is
        // not a multiple of limit starts at the page boundary.
        val page = skip / limit
        // An empty property array gives an unsorted request.
        return if (sort?.property?.isNotEmpty() == true) {
            PageRequest.of(page, limit, sort!!.toSort())
        } else PageRequest.of(page, limit)
    }

    companion object {
        fun of(skip: Int = 0, limit: Int = 100, exact: Boolean = true): PageParam {
            return PageParam().apply {
                this.skip = skip
                this.limit = limit
                this.exact = exact
            }
        }
    }
}
