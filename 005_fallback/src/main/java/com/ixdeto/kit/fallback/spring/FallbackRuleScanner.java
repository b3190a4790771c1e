/*
 * Bean post-processor that checks each newly instantiated bean for methods carrying the fallback
 * annotation and passes each one to the rules manager. Rules build up this way during context
 * startup, before the register command loads them.
 */
package com.ixdeto.kit.fallback.spring;

import cn.hutool.core.annotation.AnnotationUtil;

import com.ixdeto.kit.fallback.core.FallbackMethod;
import com.ixdeto.kit.fallback.manage.FallbackRulesManager;

import java.util.Arrays;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;

public class FallbackRuleScanner implements InstantiationAwareBeanPostProcessor {

    @Override
    public boolean postProcessAfterInstantiation(Object bean, String beanName) throws BeansException {
        Class<?> clazz = bean.getClass();
        // Only methods declared on the bean's own runtime class are examined, not inherited ones.
        Arrays.stream(clazz.getDeclaredMethods()).forEach(method -> {
            FallbackMethod fallbackMethod = AnnotationUtil.getAnnotation(method, FallbackMethod.class);
            if (fallbackMethod == null) {
                return;
            }
            FallbackRulesManager.addRule(method, fallbackMethod);
        });
        // Returning true lets Spring go on to populate the bean's properties.
        return true;
    }

}
