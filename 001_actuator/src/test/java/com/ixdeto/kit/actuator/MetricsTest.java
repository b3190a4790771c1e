/*
 * Boots one Spring context and checks three kinds of metrics: @BeastMetrics counters and timers on
 * annotated classes and methods, Dubbo call counts and long-call alert gauges, and health gauges
 * that follow an exported checker service. The registry is shared by all tests in the context, so
 * each metric is touched only once and the expected counts are 1 or 2. Static RELEASE and CHECKER
 * let the App beans and the test methods reach the same latch and service config. The alert test
 * moves the MockClock forward instead of sleeping, and polls DubboHealthBizData.taskTimerSet to
 * know when the call is in flight.
 */
package com.ixdeto.kit.actuator;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdeto.kit.actuator.anno.BeastMetrics;
import com.ixdeto.kit.actuator.anno.MetricsType;
import com.ixdeto.kit.actuator.dubbo.checker.DubboCheckerService;
import com.ixdeto.kit.actuator.dubbo.checker.DubboCheckerServiceImpl;
import com.ixdeto.kit.actuator.dubbo.health.DubboInvokeHealthBinder;
import com.ixdeto.kit.actuator.dubbo.health.biz.DubboHealthBizData;
import com.ixdeto.kit.actuator.dubbo.prometheus.binder.DubboHealthBinder;
import com.ixdeto.kit.actuator.dubbo.prometheus.binder.bean.DubboInvokeHealthBinderBean;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.MockClock;
import java.util.concurrent.*;
import org.apache.dubbo.config.*;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;

@SpringBootTest(classes = MetricsTest.App.class)
class MetricsTest {

    /**
     * Holds the slow Dubbo call open until the alert test counts it down; the call returns await's
     * boolean, true when released and false after the 5 s timeout.
     */
    static final CountDownLatch RELEASE = new CountDownLatch(1);
    /**
     * Kept outside the bean so healthReadsTheCheckerCall can unexport the same service that App
     * exported.
     */
    static final ServiceConfig<DubboCheckerService> CHECKER = new ServiceConfig<>();

    /**
     * On the class, so each public method is metered; the test expects ok under bm_count and the
     * throwing fail only under bm_count_e with its message as a tag.
     */
    @BeastMetrics(description = "class")
    public static class CountedClass {
        public String ok() { return "ok"; }
        public void fail() { throw new IllegalStateException("boom"); }
    }

    /**
     * INVOKE_TIME on the class: a throwing method still rethrows its own exception and is counted
     * under bm_count_e.
     */
    @BeastMetrics(description = "class time", metricsType = MetricsType.INVOKE_TIME)
    public static class TimedClass {
        public void fail() { throw new IllegalStateException(); }
    }

    public static class AnnotatedMethods {
        @BeastMetrics(description = "count")
        public String ok() { return "ok"; }
        @BeastMetrics(description = "time", metricsType = MetricsType.INVOKE_TIME)
        public String timed() { return "t"; }
        @BeastMetrics(description = "time", metricsType = MetricsType.INVOKE_TIME)
        public void timedFail() { throw new IllegalStateException(); }
    }

    @EnableAutoConfiguration
    static class App {
        @Bean MockClock clock() { return new MockClock(); }
        @Bean CountedClass countedClass() { return new CountedClass(); }
        @Bean AnnotatedMethods annotatedMethods() { return new AnnotatedMethods(); }
        @Bean TimedClass timedClass() { return new TimedClass(); }
        /**
         * Two health binders; the test expects both the dubbo.health and the dubbo_health gauge to
         * read the checker's state.
         */
        @Bean DubboInvokeHealthBinder oldHealthBinder() { return new DubboInvokeHealthBinder(); }
        /**
         * The bean is a consumer proxy, so health reads go through Dubbo to the provider held by
         * CHECKER.
         */
        @Bean DubboCheckerService dubboCheckerService() { return serve(CHECKER, DubboCheckerService.class, new DubboCheckerServiceImpl()); }
        /**
         * Exported through Dubbo so the blocking call passes the health filter; it waits on
         * RELEASE for at most 5 s.
         */
        @Bean Callable<?> slow() { return serve(new ServiceConfig<>(), Callable.class, () -> RELEASE.await(5, TimeUnit.SECONDS)); }
        @Bean DubboInvokeHealthBinderBean healthBean() { return new DubboInvokeHealthBinderBean(); }
        @Bean DubboHealthBinder healthBinder(DubboInvokeHealthBinderBean healthBean) { return new DubboHealthBinder(healthBean); }

        /** Exports ref in this JVM and returns a Dubbo consumer proxy of it. */
        static <T> T serve(ServiceConfig<T> service, Class<T> type, T ref) {
            service.setApplication(new ApplicationConfig("kit-test"));
            // The injvm protocol keeps the call in this JVM, so no port or registry is needed.
            service.setProtocol(new ProtocolConfig("injvm"));
            service.setInterface(type);
            service.setRef(ref);
            service.export();
            // The reference names only the interface and resolves to the in-JVM export above; one
            // call through it passes the filter on both sides.
            ReferenceConfig<T> reference = new ReferenceConfig<>();
            reference.setInterface(type);
            return reference.get();
        }
    }

    @Autowired MeterRegistry registry;
    @Autowired MockClock clock;
    @Autowired CountedClass countedClass;
    @Autowired AnnotatedMethods annotatedMethods;
    @Autowired TimedClass timedClass;
    @Autowired Callable<?> slow;

    @Test
    void annotatedMethodsAreCountedAndTimed() {
        countedClass.ok();
        annotatedMethods.ok();
        annotatedMethods.timed();
        assertThrows(IllegalStateException.class, countedClass::fail);
        assertEquals(1, registry.get("bm_count").tag("method", "CountedClass#ok").counter().count());
        assertEquals(1, registry.get("bm_count").tag("method", "AnnotatedMethods#ok").counter().count());
        // A failing call is tagged with its exception message, here boom, and the next line shows
        // it is not also counted as a success.
        assertEquals(1, registry.get("bm_count_e").tags("method", "CountedClass#fail", "message", "boom").counter().count());
        assertNull(registry.find("bm_count").tag("method", "CountedClass#fail").counter());
        assertEquals(1, registry.get("bm_time").tag("method", "AnnotatedMethods#timed").timer().count());
    }

    @Test
    void timedCallsThrowTheirOwnExceptionAndCountIt() {
        assertThrows(IllegalStateException.class, timedClass::fail);
        assertThrows(IllegalStateException.class, annotatedMethods::timedFail);
        // IllegalStateException() has a null message, which becomes the tag text "null".
        assertEquals(1, registry.get("bm_count_e").tags("method", "TimedClass#fail", "message", "null").counter().count());
        assertEquals(1, registry.get("bm_count_e").tags("method", "AnnotatedMethods#timedFail", "message", "null").counter().count());
    }

    @Test
    void dubboCallsAreMeteredAndLongOnesAlert() throws Exception {
        // Runs on its own thread because the call blocks until RELEASE is counted down.
        Future<?> call = Executors.newSingleThreadExecutor().submit(slow);
        // Waits up to 500 × 10 ms = 5 s until both the consumer and the provider pass have
        // registered their timer.
        for (int i = 0; i < 500 && DubboHealthBizData.taskTimerSet.size() < 2; i++) {
            Thread.sleep(10);
        }
        // 4 s is past the 3 s alert and under the 10 s one, so the next two lines expect 2 and 0.
        clock.add(4, TimeUnit.SECONDS);
        // One call in one JVM passes the filter twice: on the consumer and on the provider side.
        assertEquals(2, registry.get("dubbo_alert_invoke_3").gauge().value());
        assertEquals(0, registry.get("dubbo_alert_invoke_10").gauge().value());
        // Once released the call finishes; after get returns both timers are gone and the 3 s
        // gauge drops to 0.
        RELEASE.countDown();
        assertEquals(true, call.get(5, TimeUnit.SECONDS));
        assertEquals(0, registry.get("dubbo_alert_invoke_3").gauge().value());
        // The counter is tagged with interface name and method; 2 counts the consumer and the
        // provider pass of one call.
        assertEquals(2, registry.get("dubbo_invoke").tag("method", "java.util.concurrent.Callable.call").counter().count());
    }

    @Test
    void healthReadsTheCheckerCall() {
        assertEquals(1, registry.get("dubbo_health").gauge().value());
        assertEquals(1, registry.get("dubbo.health").gauge().value());
        // Unexporting the checker makes the next health read fail, so both gauges turn from 1 to
        // 0.
        CHECKER.unexport();
        assertEquals(0, registry.get("dubbo_health").gauge().value());
        assertEquals(0, registry.get("dubbo.health").gauge().value());
    }
}
