/*
 * Counts how many live invocation samples have been running beyond a given number of seconds.
 */
package com.ixdeto.kit.actuator.dubbo.prometheus.binder.bean;

import com.ixdeto.kit.actuator.dubbo.health.biz.DubboHealthBizData;

import io.micrometer.core.instrument.LongTaskTimer;

import java.util.concurrent.TimeUnit;

public class DubboInvokeAlertCounterBinderBean {

    public double getCount(int threshold) {
        double count = 0;
        for (LongTaskTimer.Sample sample: DubboHealthBizData.taskTimerSet) {
            // Strictly greater: a call at exactly the threshold is not counted.
            if (sample.duration(TimeUnit.SECONDS) > threshold) {
                count++;
            }
        }
        return count;
    }
}
