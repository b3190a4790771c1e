/*
 * Spring configuration that registers the metrics aspect and the metrics engine as beans.
 */
package com.ixdeto.kit.actuator.config;

import com.ixdeto.kit.actuator.MetricsEngine;
import com.ixdeto.kit.actuator.aop.MetricsAspect;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beast Metrics自动配置.
 */
@Configuration
public class BeastMetricsAutoConfiguration {

    /**
     * As a bean, the aspect's advice is applied and its registry field injected.
     */
    @Bean
    public MetricsAspect metricsAspect() {
        return new MetricsAspect();
    }

    @Bean
    public MetricsEngine metricsEngine() {
        return new MetricsEngine();
    }
}
