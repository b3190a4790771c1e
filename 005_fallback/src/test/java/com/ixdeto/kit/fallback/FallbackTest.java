/*
 * Exports GreetingProvider over dubbo and checks the Sentinel flow rules built from
 * @FallbackMethod: which methods get rules, that a blocked call is answered by the method's
 * Fallback twin, and that without a twin the block error reaches the caller. Each rule allows 1
 * call per second, so each test makes its calls back to back within that window. hello and bye are
 * separate resources, so tests do not use up each other's budget.
 */
package com.ixdeto.kit.fallback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.ixdeto.kit.fallback.core.FallbackMethod;
import com.ixdeto.kit.fallback.enums.FlowGradeEnum;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.apache.dubbo.rpc.RpcException;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = FallbackTest.App.class, properties = {"spring.application.name=fallback-test",
        "dubbo.application.name=fallback-test", "dubbo.application.qos-enable=false", "dubbo.registry.address=N/A"})
class FallbackTest {

    // Removing the consumer-side Sentinel filter leaves only the provider's rules, so any block
    // comes from the exported method.
    @DubboReference(url = "dubbo://127.0.0.1:${dubbo.protocol.port}", injvm = false,
            filter = "-sentinel.dubbo.consumer.filter")
    private Greeting greeting;

    @DynamicPropertySource
    static void freePort(DynamicPropertyRegistry registry) throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            registry.add("dubbo.protocol.port", () -> port);
        }
    }

    @Test
    void rulesOnlyForInterfaceMethods() {
        // Each rule is flattened to "resource grade count" so the whole set can be compared at
        // once.
        Set<String> rules = FlowRuleManager.getRules().stream()
                .map(r -> r.getResource() + " " + r.getGrade() + " " + r.getCount()).collect(Collectors.toSet());
        // Resources are named interface:method(parameter types), e.g.
        // Greeting:hello(java.lang.String) with QPS grade and count 1.0.
        String iface = Greeting.class.getName() + ":";
        String qpsOne = "(java.lang.String) " + RuleConstant.FLOW_GRADE_QPS + " 1.0";
        // Only the two Greeting methods: the annotated NoInterface.hello gets no rule.
        assertEquals(Set.of(iface + "hello" + qpsOne, iface + "bye" + qpsOne), rules);
    }

    @Test
    void blockedCallGoesToTheTwin() {
        // The first call fits the 1 QPS budget; the next two in the same second are blocked and
        // answered by helloFallback.
        assertEquals("hello a", greeting.hello("a"));
        assertEquals("busy a", greeting.hello("a"));
        assertEquals("busy a", greeting.hello("a"));
    }

    @Test
    void blockedCallWithoutTwinReturnsTheError() {
        assertEquals("bye a", greeting.bye("a"));
        // bye has no byeFallback twin, so the blocked call fails and the message names the missing
        // method.
        RpcException e = assertThrows(RpcException.class, () -> greeting.bye("a"));
        assertTrue(e.getMessage().contains("byeFallback"), e.getMessage());
    }

    public interface Greeting {
        String hello(String name);

        String bye(String name);
    }

    /** Annotated, but has no interface to name the resource. */
    static class NoInterface {
        /**
         * Annotated like the provider methods, yet rulesOnlyForInterfaceMethods expects no rule
         * for it.
         */
        @FallbackMethod(grade = FlowGradeEnum.QPS, count = 1)
        public String hello(String name) {
            return name;
        }
    }

    // scanBasePackages finds and exports GreetingProvider; @Import makes NoInterface a bean so its
    // annotation is seen too.
    @Configuration
    @EnableAutoConfiguration
    @EnableDubbo(scanBasePackages = "com.ixdeto.kit.fallback")
    @Import(NoInterface.class)
    static class App {
    }
}
