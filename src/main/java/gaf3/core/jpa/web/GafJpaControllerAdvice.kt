/*
 * Turns any DataAccessException escaping a servlet controller into an ErrorResult body with HTTP
 * 400, logging the message at warn level and the full stack trace only at debug level.
 */
package gaf3.core.jpa.web

import gaf3.core.data.ErrorResult
import gaf3.core.exception.BusinessError
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.core.Ordered.HIGHEST_PRECEDENCE
import org.springframework.core.annotation.Order
import org.springframework.dao.DataAccessException
import org.springframework.http.HttpStatus
import javax.servlet.http.HttpServletResponse
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.bind.annotation.RestControllerAdvice

/**
 * HIGHEST_PRECEDENCE makes this advice be consulted before other advice beans that could also
 * handle DataAccessException or its supertypes.
 */
@RestControllerAdvice
@Order(HIGHEST_PRECEDENCE)
class GafJpaControllerAdvice {
    val log: Logger = LoggerFactory.getLogger(GafJpaControllerAdvice::class.java)

    @ResponseBody
    @ExceptionHandler(DataAccessException::class)
    fun handleError(ex: DataAccessException, res: HttpServletResponse) : ErrorResult {
        log.warn("DataAccessException: {}", ex.message)
        log.debug("handleError", ex)

        // The status must be set on the response here, because otherwise the returned body would
        // go out with the default 200.
        res.status = HttpStatus.BAD_REQUEST.value()

        return ErrorResult(BusinessError.ERR_SERVICE_FAULT, "数据库错误", ex.message)
    }
}
