/*
 * Spring condition that matches only when the Alibaba Dubbo ServiceConfig class loads, so
 * Dubbo-specific beans are skipped in applications without that package.
 */
package com.ixdeto.kit.sentinel.limit;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class LimitDubboConditional implements Condition {

	@Override
	public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
		try {
			Class.forName("com.alibaba.dubbo.config.ServiceConfig");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}


}
