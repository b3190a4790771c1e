package com.ixdeto.kit.actuator;

import com.ixdeto.kit.actuator.dubbo.health.biz.DubboHealthBizData;
import com.ixdeto.kit.actuator.dubbo.prometheus.binder.DubboInvokeAlertCounterBinder;
import com.ixdeto.kit.actuator.dubbo.prometheus.binder.bean.DubboInvokeAlertCounterBinderBean;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

/**
 * Hands the app's registry to the Dubbo call metering and binds the alert gauges.
 */
public class MetricsEngine implements MeterBinder {

    // Held here for the life of the app: a gauge keeps the object it reads only weakly.
    private final DubboInvokeAlertCounterBinder alertCounterBinder = new DubboInvokeAlertCounterBinder(new DubboInvokeAlertCounterBinderBean());

    @Override
    public void bindTo(MeterRegistry registry) {
        DubboHealthBizData.setRegistry(registry);
        alertCounterBinder.bindTo(registry);
    }
}
