/*
 * Holds two static hooks: changeRedisTrace, which BeastTracingInitializer calls by reflection, has
 * an empty body, and afterAddCommandData only writes an info log line.
 */
package com.ixdeto.kit.tracing;

import org.redisson.client.protocol.CommandData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis跟踪Trace的增强类
 */
public class RedisTracingModifier {

	private static final Logger logger = LoggerFactory.getLogger(RedisTracingModifier.class);
	private static final String REDIS_METHOD_INTERCEPTOR_CLASS = "org.apache.skywalking.apm.plugin.redisson.v3.RedisConnectionMethodInterceptor";

	public static void changeRedisTrace() {
	}

	public static void afterAddCommandData(StringBuilder stringBuilder, CommandData commandData) {
		logger.info(" [TRACING] do afterAddCommandData");
	}

}
