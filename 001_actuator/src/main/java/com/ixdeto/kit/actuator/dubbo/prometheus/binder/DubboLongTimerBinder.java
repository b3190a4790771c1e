package com.ixdeto.kit.actuator.dubbo.prometheus.binder;

import com.ixdeto.kit.actuator.dubbo.health.biz.DubboHealthBizData;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.LongTaskTimer;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.concurrent.TimeUnit;

public class DubboLongTimerBinder implements MeterBinder {
    private final static int DUBBO_LONG_TASK_SECONDS_3_THRESHOLD = 3;
    private final static int DUBBO_LONG_TASK_SECONDS_5_THRESHOLD = 5;
    private final static int DUBBO_LONG_TASK_SECONDS_10_THRESHOLD = 10;

    public static class TimerCounter {

        public double getCount() {
            double count = 0;
            for (LongTaskTimer.Sample sample : DubboHealthBizData.taskTimerSet) {
                // Strictly greater than 5 seconds, so a timer at exactly 5 is not counted.
                // Each sample is one call still in flight, so each call adds at most one.
                if (sample.duration(TimeUnit.SECONDS) > DUBBO_LONG_TASK_SECONDS_5_THRESHOLD) {
                    count++;
                }
            }
            return count;
        }
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        TimerCounter counter = new TimerCounter();
        // The value is recomputed from the set each time the registry reads the gauge.
        Gauge.builder("dubbo_alert_invoke_5", counter, TimerCounter::getCount)  // 统计执行超时5s的调用
                .register(registry);
    }

}
