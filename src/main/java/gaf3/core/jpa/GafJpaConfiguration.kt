/*
 * Registers a controller advice bean that fits the web stack: the servlet variant in servlet
 * applications, the reactive variant in reactive ones, and neither outside a web application.
 */
package gaf3.core.jpa

import gaf3.core.jpa.web.GafJpaControllerAdvice
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class GafJpaConfiguration {

    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @Bean
    open fun jpaControllerAdvice(): GafJpaControllerAdvice {
        return GafJpaControllerAdvice()
    }

    /**
     * This is fully qualified because both advice classes share the simple name
     * GafJpaControllerAdvice.
     */
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    @Bean
    open fun jpaReactiveControllerAdvice(): gaf3.core.jpa.web.reactive.GafJpaControllerAdvice {
        return gaf3.core.jpa.web.reactive.GafJpaControllerAdvice()
    }
}
