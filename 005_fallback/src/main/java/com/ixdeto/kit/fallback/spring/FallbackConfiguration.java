/*
 * Registers the bean scanner, which gathers rules while beans are instantiated, and the startup
 * command that loads them. Building the scanner also passes spring.application.name to the rules
 * manager.
 */
package com.ixdeto.kit.fallback.spring;

import com.ixdeto.kit.fallback.manage.FallbackRulesManager;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FallbackConfiguration {

    @Value("${spring.application.name}")
    private String application;

    @Bean
    public FallbackRuleScanner fallbackRuleScanner() {
        FallbackRulesManager.setApplication(application);
        return new FallbackRuleScanner();
    }

    @Bean
    public FallbackRegisterCommand fallbackRegisterCommand() {
        return new FallbackRegisterCommand();
    }

}
