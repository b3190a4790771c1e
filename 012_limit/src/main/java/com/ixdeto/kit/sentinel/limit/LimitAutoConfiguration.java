/*
 * Registers a DubboSentinelFallbackProcessor bean only when Sentinel's InitFunc class is on the
 * classpath and, for the bean itself, Dubbo's ServiceConfig class too.
 */
package com.ixdeto.kit.sentinel.limit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(LimitConfigurationConditional.class)
public class LimitAutoConfiguration {
	
	@Bean
	@Conditional(LimitDubboConditional.class)
	public DubboSentinelFallbackProcessor dubboSentinelFallbackProcessor() {
		return new DubboSentinelFallbackProcessor();
	}
}
