/*
 * Static registry that turns annotated implementation methods into Sentinel flow rules keyed on
 * the matching interface method and collects them in one shared list. The list is loaded all at
 * once and the global Dubbo provider fallback is installed later. Each addRule must therefore
 * happen before registerRule, since rules added afterwards are not loaded.
 */
package com.ixdeto.kit.fallback.manage;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.csp.sentinel.adapter.dubbo.config.DubboAdapterGlobalConfig;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.csp.sentinel.util.MethodUtil;
import com.ixdeto.kit.fallback.core.DubboFallbackHandler;
import com.ixdeto.kit.fallback.core.FallbackMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FallbackRulesManager {

    private static final Logger log = LoggerFactory.getLogger(FallbackRulesManager.class);

    private static String application;
    private static final List<FlowRule> fallbackRuleList = new ArrayList<>();

    public static void setApplication(String applicationName) {
        application = applicationName;
    }

    public static void addRule(Method method, FallbackMethod fallbackMethod) {
        // A class that implements no interface yields no rule and no log entry.
        if (ArrayUtil.isEmpty(method.getDeclaringClass().getInterfaces())) {
            return;
        }
        // Only the first directly implemented interface is searched for a method with the same
        // name and parameter types.
        Class<?> ifaceClazz = method.getDeclaringClass().getInterfaces()[0];
        Method ifaceMethod = null;
        try {
            // must be invoke the interface method
            ifaceMethod = ifaceClazz.getDeclaredMethod(method.getName(), method.getParameterTypes());
        } catch (Exception e) {
            log.error("cannot find method in interface");
        }
        // When the interface lookup fails, the error is logged and the rule is dropped.
        if (ifaceMethod != null) {
            FlowRule rule = new FlowRule();
            // Naming the resource after the interface method keys the rule on the interface
            // signature rather than on the implementation class.
            rule.setResource(MethodUtil.resolveMethodName(ifaceMethod));
            rule.setGrade(fallbackMethod.grade().getGrade());
            rule.setCount(fallbackMethod.count());
            // In Sentinel, "default" makes the rule apply whatever the caller's origin.
            rule.setLimitApp("default");
            fallbackRuleList.add(rule);
            log.info(StrUtil.format("[KIT-FALLBACK] Add rule [{}]", rule.getResource()));
        }
    }

    public static void registerRule() {
        FlowRuleManager.loadRules(fallbackRuleList);
    }

    public static void registerGlobalFallback() {
        DubboAdapterGlobalConfig.setProviderFallback(new DubboFallbackHandler());
    }

}
