/*
 * Static map from service interface to its fallback invoker, shared across the JVM; registering an
 * interface again replaces the earlier invoker, and an unregistered interface gives null.
 */
package com.ixdeto.kit.sentinel.limit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the fallback bean of each service interface.
 */
public class LimitManager {

	private static final Map<Class, LimitFallbackInvoker> fallbackBeans = new ConcurrentHashMap<>();

	public static void registerFallbackBean(Class service, LimitFallbackInvoker fallbackInvoker) {
		fallbackBeans.put(service, fallbackInvoker);
	}

	public static LimitFallbackInvoker getFallbackBean(Class service) {
		return fallbackBeans.get(service);
	}

}
