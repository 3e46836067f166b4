/*
 * Generic Jackson response envelope with fields written in the order errcode, errmsg, details,
 * data; the constructors set either a payload or an error code and message.
 */
package gaf3.core.data

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonPropertyOrder

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder("errcode", "errmsg", "details", "data")
open class JsonResult<T>(
    @field:JsonInclude(value = JsonInclude.Include.ALWAYS) var data: T? = null
) {
    var errcode: Int = 0
    var errmsg: String? = null
    var details: String? = null

    /**
     * The total is stored in errcode, so paged responses carry their count there.
     */
    constructor(data: T?, total: Int) : this(data) {
        errcode = total
    }

    constructor(errcode: Int, errmsg: String) : this() {
        this.errcode = errcode
        this.errmsg = errmsg
    }

    constructor(errcode: Int) : this() {
        this.errcode = errcode
    }
}
