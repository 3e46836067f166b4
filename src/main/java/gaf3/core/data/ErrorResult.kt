/*
 * Error response body; Jackson skips errmsg or details when null, and by default errcode is 0 and
 * errmsg is "ok".
 */
package gaf3.core.data

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(value = JsonInclude.Include.NON_NULL)
data class ErrorResult @JvmOverloads constructor(
    var errcode: Int = 0,
    var errmsg: String? = "ok",
    var details: String? = null
)
