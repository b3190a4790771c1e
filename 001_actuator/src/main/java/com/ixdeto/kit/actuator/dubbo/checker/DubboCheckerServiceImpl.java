/*
 * Answers every health check with ok, marking the service reachable.
 */
package com.ixdeto.kit.actuator.dubbo.checker;

public class DubboCheckerServiceImpl implements DubboCheckerService {

	@Override
	public String check() {
		return "ok";
	}

}
