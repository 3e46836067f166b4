/*
 * One page of items together with the overall total; Jackson omits null data.
 */
package gaf3.core.data

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(value = JsonInclude.Include.NON_NULL)
class PagedData<T> @JvmOverloads constructor(
    val data: List<T>? = null,
    val total: Int = 0
)
