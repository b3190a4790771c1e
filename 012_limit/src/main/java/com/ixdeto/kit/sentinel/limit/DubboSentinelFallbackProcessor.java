/*
 * Sets one BeastDubboFallback as Sentinel's Dubbo consumer and provider fallback. Then, as Spring
 * initializes each bean, it checks whether the bean's class or any public method carries
 * LimitFallbackEnable. If so, it wraps the bean in a LimitFallbackInvoker and registers it with
 * LimitManager, once for each interface the class implements.
 */
package com.ixdeto.kit.sentinel.limit;

import com.alibaba.csp.sentinel.adapter.dubbo.DubboAdapterGlobalConfig;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ClassUtils;

/**
 * Hands BeastDubboFallback to Sentinel and registers the beans that carry LimitFallbackEnable.
 */
public class DubboSentinelFallbackProcessor implements BeanPostProcessor {
	private final Logger log = LoggerFactory.getLogger(getClass());

	public DubboSentinelFallbackProcessor() {
		BeastDubboFallback fallback = new BeastDubboFallback();
		DubboAdapterGlobalConfig.setConsumerFallback(fallback);
		DubboAdapterGlobalConfig.setProviderFallback(fallback);
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		// getUserClass looks past a CGLIB subclass, so the annotations on the declared class are
		// found.
		Class<?> clazz = ClassUtils.getUserClass(bean);
		if(isFallbackEnabled(clazz)) {
			for(Class<?> service : ClassUtils.getAllInterfacesForClass(clazz)) {
				log.info("--- [sentinel] [register fallback] service:"+service.getName()+" bean:"+beanName);
				LimitManager.registerFallbackBean(service, new LimitFallbackInvoker(bean));
			}
		}
		return bean;
	}

	private boolean isFallbackEnabled(Class<?> clazz) {
		if(clazz.isAnnotationPresent(LimitFallbackEnable.class)) {
			return true;
		}
		// getMethods covers only public methods, inherited ones included; one annotated method is
		// enough to register the whole bean.
		for(Method method : clazz.getMethods()) {
			if(method.isAnnotationPresent(LimitFallbackEnable.class)) {
				return true;
			}
		}
		return false;
	}

}
