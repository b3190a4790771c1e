package com.ixdeto.kit.fallback;

import com.ixdeto.kit.fallback.core.FallbackMethod;
import com.ixdeto.kit.fallback.enums.FlowGradeEnum;

import org.apache.dubbo.config.annotation.DubboService;

/** Top-level, so Dubbo's wrapper is built on this class and also reaches the twin. */
@DubboService
public class GreetingProvider implements FallbackTest.Greeting {

    @Override
    @FallbackMethod(grade = FlowGradeEnum.QPS, count = 1)
    public String hello(String name) {
        return "hello " + name;
    }

    public String helloFallback(String name) {
        return "busy " + name;
    }

    @Override
    @FallbackMethod(grade = FlowGradeEnum.QPS, count = 1)
    public String bye(String name) {
        return "bye " + name;
    }

}
