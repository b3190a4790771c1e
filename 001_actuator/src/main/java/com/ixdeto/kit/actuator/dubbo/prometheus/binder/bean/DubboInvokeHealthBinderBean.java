/*
 * Turns a remote Dubbo check into 1 or 0 for the health gauge, calling the check service on each
 * read.
 */
package com.ixdeto.kit.actuator.dubbo.prometheus.binder.bean;

import com.ixdeto.kit.actuator.dubbo.checker.DubboCheckerService;
import com.ixdeto.kit.actuator.dubbo.health.DubboInvokeHealthBinder;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dubbo通信健康检查BinderBean.
 *
 * prometheus数据采集间隔时会调用此类方法自动执行.
 */
public class DubboInvokeHealthBinderBean {

	private Logger log = LoggerFactory.getLogger(DubboInvokeHealthBinder.class);

	private static final String OK = "ok";

	@Resource
	private DubboCheckerService dubboCheckerConsumerService;

	public Integer getInvokeHealthResult() {
		String result = null;
		try {
			result = dubboCheckerConsumerService.check();
		}catch (Throwable t) {
			log.error("[beast-kit-actuator] 调用Dubbo检查接口失败，服务可能不可用! 由于: \n" + t.getMessage(), t);
		}
		// Only the exact answer ok gives 1; null or any other text gives 0.
		return OK.equals(result) ? 1 : 0;
	}
}
