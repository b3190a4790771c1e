/*
 * Publishes a dubbo_health gauge whose value comes from the health bean at each read.
 */
package com.ixdeto.kit.actuator.dubbo.prometheus.binder;

import com.ixdeto.kit.actuator.dubbo.prometheus.binder.bean.DubboInvokeHealthBinderBean;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

/**
 * Dubbo服务健康检查.
 */
public class DubboHealthBinder implements MeterBinder {

	private DubboInvokeHealthBinderBean dubboHealthBinderBean;

	public DubboHealthBinder(DubboInvokeHealthBinderBean dubboHealthBinderBean){
		this.dubboHealthBinderBean = dubboHealthBinderBean;
	}

	@Override
	public void bindTo(MeterRegistry registry) {
		// Reads 1 when the remote check returns ok, and 0 on any other answer or failure.
		Gauge.builder("dubbo_health", dubboHealthBinderBean, bean -> bean.getInvokeHealthResult().intValue()).register(registry);
	}

}
