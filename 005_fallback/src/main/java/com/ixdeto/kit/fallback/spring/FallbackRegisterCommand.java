/*
 * After startup, once beans are scanned, loads the collected flow rules, then installs the global
 * Dubbo provider fallback.
 */
package com.ixdeto.kit.fallback.spring;

import com.ixdeto.kit.fallback.manage.FallbackRulesManager;

import org.springframework.boot.CommandLineRunner;

public class FallbackRegisterCommand implements CommandLineRunner {

    @Override
    public void run(String... args) throws Exception {
        FallbackRulesManager.registerRule();
        FallbackRulesManager.registerGlobalFallback();
    }

}
