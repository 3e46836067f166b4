/*
 * Starts a Spring Boot application whose only controller throws a DataRetrievalFailureException,
 * and checks the response once on the servlet stack and once on the reactive stack. In both cases
 * the advice must turn the exception into a 400 reply whose body is the JSON envelope in REPLY.
 * Each test also counts beans: exactly one advice must be registered, and it must be the kind that
 * matches the running web stack. The two test classes share WebApplication and REPLY, and the
 * reactive one changes the stack only through the spring.main.web-application-type property.
 */
package gaf3.app

import gaf3.core.jpa.web.GafJpaControllerAdvice
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.test.autoconfigure.web.reactive.AutoConfigureWebTestClient
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.ApplicationContext
import org.springframework.dao.DataRetrievalFailureException
import org.springframework.test.web.reactive.server.WebTestClient
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.get
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController
import gaf3.core.jpa.web.reactive.GafJpaControllerAdvice as ReactiveAdvice

/** A service outside gaf3.core: the advice comes only through Spring Boot's auto-configuration. */
@SpringBootApplication
open class WebApplication {
    /**
     * It sits in WebApplication's package, so component scanning registers it in both test
     * contexts.
     */
    @RestController
    class FailingController {
        @GetMapping("/rows")
        fun rows(): String = throw DataRetrievalFailureException("table ROWS not found")
    }
}

/**
 * The expected envelope has errcode -12 with its fixed message, and details carries the
 * exception's message unchanged.
 */
const val REPLY = """{"errcode":-12,"errmsg":"数据库错误","details":"table ROWS not found"}"""

@SpringBootTest(classes = [WebApplication::class])
@AutoConfigureMockMvc
class ServletAdviceTest(@Autowired val mvc: MockMvc, @Autowired val context: ApplicationContext) {

    @Test
    fun dataAccessErrorIsBadRequest() {
        mvc.get("/rows").andExpect {
            status { isBadRequest() }
            // The second argument true makes the comparison strict, so any extra field in the
            // reply fails the test.
            content { json(REPLY, true) }
        }
        assertTrue(context.getBeansOfType(GafJpaControllerAdvice::class.java).size == 1)
        assertTrue(context.getBeansOfType(ReactiveAdvice::class.java).isEmpty())
    }
}

/**
 * This is the same application forced onto the reactive stack, so WebFlux serves the request
 * instead of MockMvc.
 */
@SpringBootTest(classes = [WebApplication::class], properties = ["spring.main.web-application-type=reactive"])
@AutoConfigureWebTestClient
class ReactiveAdviceTest(@Autowired val client: WebTestClient, @Autowired val context: ApplicationContext) {

    @Test
    fun dataAccessErrorIsBadRequest() {
        client.get().uri("/rows").exchange().expectStatus().isBadRequest.expectBody().json(REPLY, true)
        assertTrue(context.getBeansOfType(ReactiveAdvice::class.java).size == 1)
        assertTrue(context.getBeansOfType(GafJpaControllerAdvice::class.java).isEmpty())
    }
}
