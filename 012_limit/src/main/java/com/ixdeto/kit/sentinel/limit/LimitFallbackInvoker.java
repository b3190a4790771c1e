/*
 * Looks up the public method with a given name and parameter types on the bean's user class, and
 * pairs it with the bean as a LimitFallbackInvocation; gives null when no method matches.
 */
package com.ixdeto.kit.sentinel.limit;

import org.springframework.util.ClassUtils;

/**
 * Finds the methods of one fallback bean.
 */
public class LimitFallbackInvoker {

	private final Object bean;

	public LimitFallbackInvoker(Object bean) {
		this.bean = bean;
	}

	public LimitFallbackInvocation findFallbackInvocation(String methodName, Class<?>[] parameterTypes) {
		try {
			return new LimitFallbackInvocation(bean, ClassUtils.getUserClass(bean).getMethod(methodName, parameterTypes));
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

}
