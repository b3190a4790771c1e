/*
 * Spring condition that matches only when Sentinel's InitFunc class can be loaded. A missing class
 * yields false instead of failing startup.
 */
package com.ixdeto.kit.sentinel.limit;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class LimitConfigurationConditional implements Condition {

	@Override
	public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
		try {
			Class.forName("com.alibaba.csp.sentinel.init.InitFunc");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
		
	}

}
