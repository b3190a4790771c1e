/*
 * Spring configuration that registers a ForceDBAspect bean, so the aspect is created whenever this
 * configuration is loaded.
 */
package com.ixdeto.kit.db.spring;

import com.ixdeto.kit.db.aop.ForceDBAspect;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ForceDBConfiguration {

    @Bean
    public ForceDBAspect forceDBAspect() {
        return new ForceDBAspect();
    }
}
