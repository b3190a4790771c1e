/*
 * Around advice that records Micrometer meters for calls on @BeastMetrics-marked types or methods.
 * Each advice builds a tag from the simple class name and the method name. By the annotation's
 * metric kind, it then either counts the call after it returns or times it. Any throwable from the
 * call increments a separate error counter, tagged with the method and the message, before being
 * rethrown. A method carrying the annotation inside an annotated type matches both pointcuts, so
 * both advices run for it.
 */
package com.ixdeto.kit.actuator.aop;

import com.ixdeto.kit.actuator.anno.BeastMetrics;
import com.ixdeto.kit.actuator.anno.MetricsType;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.lang.reflect.Method;

import javax.annotation.Resource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class MetricsAspect {

    /**
     * Meter name of the counter bumped only when an INVOKE_COUNT call returns normally.
     */
    private final String COUNT_KEY = "bm_count";

    /**
     * Meter name of the failure counter; each distinct exception message gives it a separate tag
     * set.
     */
    private final String COUNT_E_KEY = "bm_count_e";

    /**
     * Meter name of the timer used for INVOKE_TIME.
     */
    private final String TIME_KEY = "bm_time";

    /**
     * Injected by Spring, which works because the configuration class registers this aspect as a
     * bean.
     */
    @Resource
    private MeterRegistry registry;

    /**
     * Matches every method executed within a type that carries the annotation.
     */
    @Pointcut("@within(com.ixdeto.kit.actuator.anno.BeastMetrics)")
    public void annotatedClass() {}

    @Pointcut("@annotation(com.ixdeto.kit.actuator.anno.BeastMetrics)")
    public void annotatedMethod() {}

    @Around("annotatedClass()")
    public Object aroundAnnotatedClass(ProceedingJoinPoint jp) throws Throwable {
        Class<?> clazz = jp.getTarget().getClass();
        MethodSignature signature = (MethodSignature) jp.getSignature();
        Method method = signature.getMethod();
        BeastMetrics beastMetrics = clazz.getAnnotation(BeastMetrics.class);
        String description = beastMetrics.description();
        MetricsType metricsType = beastMetrics.metricsType();
        // For example, method pay on class OrderService gives the tag OrderService#pay.
        String methodTag = clazz.getSimpleName() + "#" + method.getName();
        try {
            switch (metricsType) {
                case INVOKE_COUNT:
                    // Proceeding first means a throwing call skips the success counter and only
                    // reaches the error counter below.
                    Object object = jp.proceed();
                    // Registering again with the same name and tags returns the already registered
                    // counter, so repeated calls add to one series.
                    Counter.builder(COUNT_KEY)
                            .tag("method", methodTag)
                            .description(description)
                            .register(registry).increment();
                    return object;
                case INVOKE_TIME:
                    Timer timer = Timer.builder(TIME_KEY)
                            .tag("method", methodTag)
                            .description(description)
                            .register(registry);
                    // recordCallable accepts only Exception, so only a Throwable that is neither an
                    // Exception nor an Error is wrapped to cross the lambda; the duration is
                    // recorded whether the call returns or throws.
                    return timer.recordCallable(() -> {
                        try {
                            return jp.proceed();
                        } catch (Exception | Error e) {
                            throw e;
                        } catch (Throwable e) {
                            throw new Exception(e);
                        }
                    });
                default:
                    return jp.proceed();
            }
        }catch(Throwable t) {
            // String.valueOf turns a null message into the text null, since a tag value cannot be
            // null.
            Counter.builder(COUNT_E_KEY)
                    .tag("method", methodTag)
                    .tag("message", String.valueOf(t.getMessage()))
                    .description(description)
                    .register(registry).increment();
            // For INVOKE_TIME, a throwable that is neither an Exception nor an Error arrives here
            // and is rethrown wrapped in the Exception built inside the lambda.
            throw t;
        }
    }

    /**
     * Same flow as aroundAnnotatedClass, but for join points whose method itself carries the
     * annotation.
     */
    @Around("annotatedMethod()")
    public Object aroundAnnotatedMethod(ProceedingJoinPoint jp) throws Throwable {
        Class<?> clazz = jp.getTarget().getClass();
        MethodSignature signature = (MethodSignature) jp.getSignature();
        Method method = signature.getMethod();
        String methodTag = clazz.getSimpleName() + "#" + method.getName();
        // Read from the method itself; unlike aroundAnnotatedClass, class-level settings are not
        // consulted here.
        BeastMetrics beastMetrics = method.getAnnotation(BeastMetrics.class);
        String description = beastMetrics.description();
        MetricsType metricsType = beastMetrics.metricsType();
        try {
            switch (metricsType) {
                case INVOKE_COUNT:
                    Object object = jp.proceed();
                    Counter.builder(COUNT_KEY)
                            .tag("method", methodTag)
                            .description(description)
                            .register(registry)
                            .increment();
                    return object;
                case INVOKE_TIME:
                    Timer timer = Timer.builder(TIME_KEY)
                            .tag("method", methodTag)
                            .description(description)
                            .register(registry);
                    return timer.recordCallable(() -> {
                        try {
                            return jp.proceed();
                        } catch (Exception | Error e) {
                            throw e;
                        } catch (Throwable e) {
                            throw new Exception(e);
                        }
                    });
                default:
                    return jp.proceed();
            }
        }catch(Throwable t) {
            Counter.builder(COUNT_E_KEY)
                    .tag("method", methodTag)
                    .tag("message", String.valueOf(t.getMessage()))
                    .description(description)
                    .register(registry).increment();
            throw t;
        }
    }
}
