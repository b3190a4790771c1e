/*
 * Publishes a Micrometer gauge "dubbo.health" that reads 1 when the named "dubboCheckerService"
 * bean's check returns "ok" and 0 otherwise. bindTo relies on that bean already being injected.
 */
package com.ixdeto.kit.actuator.dubbo.health;

import com.ixdeto.kit.actuator.dubbo.checker.DubboCheckerService;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.MeterBinder;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DubboInvokeHealthBinder implements MeterBinder {

    private Logger log = LoggerFactory.getLogger(DubboInvokeHealthBinder.class);

    private static final String OK = "ok";

    @Resource(name = "dubboCheckerService")
    private DubboCheckerService dubboCheckerConsumerService;

    @Override
    public void bindTo(MeterRegistry meterRegistry) {
        // The gauge re-runs the check each time the registry reads it.
        meterRegistry.gauge("dubbo.health", Tags.of("dubbo", "health"), this, binder -> {
            // Stays null if check throws, so a failed call reports 0.
            String result = null;
            try {
                result = this.dubboCheckerConsumerService.check();
            } catch (Throwable t) {
                // The failure is only logged, so the gauge still yields a value.
                this.log.error("[beast-kit-actuator] 调用Dubbo检查接口失败，服务可能不可用! 由于: \n" + t.getMessage(), t);
            }
            // Calling equals on the constant means a null result gives 0 rather than throwing.
            return OK.equals(result) ? 1 : 0;
        });
    }

}
