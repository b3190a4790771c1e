/*
 * Registers three gauges counting in-flight Dubbo calls that have run longer than 3, 5 and 10
 * seconds, each computed by the bean over the live sample set.
 */
package com.ixdeto.kit.actuator.dubbo.prometheus.binder;

import com.ixdeto.kit.actuator.dubbo.prometheus.binder.bean.DubboInvokeAlertCounterBinderBean;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

public class DubboInvokeAlertCounterBinder implements MeterBinder {

    /**
     * Thresholds in seconds; a call counts only once its duration strictly exceeds them.
     */
    private static final int DUBBO_LONG_TASK_SECONDS_3_THRESHOLD = 3;
    private static final int DUBBO_LONG_TASK_SECONDS_5_THRESHOLD = 5;
    private static final int DUBBO_LONG_TASK_SECONDS_10_THRESHOLD = 10;

    private DubboInvokeAlertCounterBinderBean dubboInvokeAlertCounterBinderBean;

    public DubboInvokeAlertCounterBinder(DubboInvokeAlertCounterBinderBean dubboInvokeAlertCounterBinderBean){
        this.dubboInvokeAlertCounterBinderBean = dubboInvokeAlertCounterBinderBean;
    }

    @Override
    public void bindTo(MeterRegistry meterRegistry) {

        // With calls running 2, 4, 7 and 12 seconds, the three gauges read 3, 2 and 1; the
        // 2-second call counts toward none.
        Gauge.builder("dubbo_alert_invoke_3", dubboInvokeAlertCounterBinderBean, bean -> bean.getCount(DUBBO_LONG_TASK_SECONDS_3_THRESHOLD)).register(meterRegistry);
        Gauge.builder("dubbo_alert_invoke_5", dubboInvokeAlertCounterBinderBean, bean -> bean.getCount(DUBBO_LONG_TASK_SECONDS_5_THRESHOLD)).register(meterRegistry);
        Gauge.builder("dubbo_alert_invoke_10", dubboInvokeAlertCounterBinderBean, bean -> bean.getCount(DUBBO_LONG_TASK_SECONDS_10_THRESHOLD)).register(meterRegistry);
    }
}
