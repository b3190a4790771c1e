/*
 * Wraps a Dubbo invocation with a per-method call counter and a long task timer. It keeps the live
 * timer samples in a shared set that the alert gauges scan.
 */
package com.ixdeto.kit.actuator.dubbo.health.biz;

import com.google.common.collect.Sets;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.LongTaskTimer;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Set;

import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据收集层.
 *
 * 收集dubbo运行时数据用于监控
 */
public class DubboHealthBizData {

    private static Logger log = LoggerFactory.getLogger(DubboHealthBizData.class);

    /**
     * Holds one sample per call in progress; it is concurrent because invoking threads add and
     * remove entries while gauge reads iterate over it.
     */
    public static Set<LongTaskTimer.Sample> taskTimerSet = Sets.newConcurrentHashSet();

    private static MeterRegistry registry;

    public static void setRegistry(MeterRegistry registry){
        DubboHealthBizData.registry = registry;
    }

    public static Result timer(Invoker<?> invoker, Invocation invocation){
        // Before setRegistry is called, calls pass straight through with no metrics.
        if(DubboHealthBizData.registry == null){
            return invoker.invoke(invocation);
        }
        Result result = null;
        // Interface a.b.FooService and method bar give the tag a.b.FooService.bar.
        String methodName = invocation.getInvoker().getInterface().getName() + "." + invocation.getMethodName();
        Counter counter = DubboHealthBizData.registry.counter("dubbo_invoke", "method", methodName);
        counter.increment();
        LongTaskTimer longTaskTimer = LongTaskTimer.builder("dubbo_long_invoke").tag("method", methodName).register(DubboHealthBizData.registry);
        LongTaskTimer.Sample sample = longTaskTimer.start();
        taskTimerSet.add(sample);
        try {
            result = invoker.invoke(invocation);
        }finally {
            sample.stop();
            taskTimerSet.remove(sample);
        }
        return result;
    }
}
