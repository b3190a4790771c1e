package com.ixdeto.kit.sentinel.limit;

import java.lang.reflect.Method;

import org.springframework.util.ClassUtils;

/**
 * One fallback method of a fallback bean.
 */
public class LimitFallbackInvocation {

	private final Object bean;

	private final Method method;

	public LimitFallbackInvocation(Object bean, Method method) {
		this.bean = bean;
		this.method = method;
	}

	public Object invoke(Object[] args) throws Exception {
		return method.invoke(bean, args);
	}

	/**
	 * True when neither the method nor its class enables the fallback: the call goes on to the service.
	 */
	public boolean isRollback() {
		return !method.isAnnotationPresent(LimitFallbackEnable.class)
				&& !ClassUtils.getUserClass(bean).isAnnotationPresent(LimitFallbackEnable.class);
	}

}
