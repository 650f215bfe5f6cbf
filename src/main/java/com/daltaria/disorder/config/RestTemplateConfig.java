/*
 * Exposes one RestTemplate bean made from Spring Boot's auto-configured RestTemplateBuilder, so
 * any customizations applied to the builder carry over to injected clients.
 */
package com.daltaria.disorder.config;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {
    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }
}
