/*
 * Configures the SkyWalking agent by reflection as a Spring context initializer: it resolves the
 * agent's Config$Agent class by name, derives a service name from the app id and environment, and
 * stores it in a system property and in the agent's static SERVICE_NAME field. Only when that
 * succeeds and the Redisson client class is present does it call
 * RedisTracingModifier.changeRedisTrace by reflection. Lookups return null instead of throwing, so
 * absent libraries end setup quietly.
 */
package com.ixdeto.kit.tracing;

import com.ixdeto.kit.prop.PropConstants;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * 链路跟踪初始化(skywalking)
 * <ul>
 *     <li>替换默认的 SERVICE_NAME</li>
 *     <li>处理 RedisTrace</li>
 * </ul>
 */
@Configuration
public class BeastTracingInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>{

	/**
	 * Messages from this initializer are logged under the RedisTracingModifier logger name.
	 */
	private static final Logger logger = LoggerFactory.getLogger(RedisTracingModifier.class);
	private static final String AGENT_CLASS = "org.apache.skywalking.apm.agent.core.conf.Config$Agent";
	private static final String REDIS_CLIENT_CLASS = "org.redisson.client.RedisClient";
	private static final String REDIS_TRACING_MODIFIER_CLASS = "com.ixdeto.kit.tracing.RedisTracingModifier";

	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {

		logger.info(" [TRACING] --- 开始处理链路跟踪初始化 ---");

		Class agentClass = getAgentClass();
		if (agentClass == null) {
			logger.warn(" [TRACING] 没有发现Skywalking的Agent类, 不进行链路跟踪");
			return;
		}

		// A false result means the agent class exposes no public SERVICE_NAME field, and Redis
		// setup is then skipped too.
		if (!changeServiceName(agentClass)) {
			return;
		}

		if (getRedisClientClass() != null) {
			Class redisTracingModifierClass = getRedisTracingModifierClass();
			Method changeRedisTrace = getMethod(redisTracingModifierClass, "changeRedisTrace", new Class[] {});
			if (changeRedisTrace != null) {
				try {
					// changeRedisTrace is static, so the receiver argument is ignored by invoke.
					changeRedisTrace.invoke(redisTracingModifierClass);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Class getAgentClass() {
		return getClassForName(AGENT_CLASS);
	}

	private Class getRedisClientClass() {
		return getClassForName(REDIS_CLIENT_CLASS);
	}

	private Class getRedisTracingModifierClass() {
		return getClassForName(REDIS_TRACING_MODIFIER_CLASS);
	}

	private Method getMethod(Class clz, String name, Class[] parameterTypes) {
		try {
			return clz.getMethod(name);
		} catch (NoSuchMethodException e) {
		}
		return null;
	}

	private Class getClassForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private boolean changeServiceName(Class agentClass) {
		// 处理 SERVICE_NAME
		String appId = PropConstants.getAppId();
		String env = PropConstants.getEnv(System.getProperties());
		String serviceName = appId;
		// Any case of "pro" keeps the bare app id; otherwise the env is appended, e.g. app id
		// "order" and env "test" give "order[test]", and a null env gives "order[null]".
		if (StringUtils.isBlank(env) || !"PRO".equals(env.toUpperCase())) {
			serviceName = serviceName + "[" + env + "]";
		}

		System.setProperty("skywalking.agent.service_name", serviceName);

		Field serviceNameField = null;
		try {
			serviceNameField = agentClass.getField("SERVICE_NAME");
		} catch (NoSuchFieldException e) {
		}
		if (serviceNameField == null) {
			return false;
		}

		try {
			// An access failure is swallowed here, yet the method still logs and returns true.
			serviceNameField.set(agentClass, serviceName);
		} catch (IllegalAccessException e) {
		}

		logger.info(" [TRACING] 接入链路跟踪，SERVICE_NAME = " + serviceName);
		return true;
	}



}
