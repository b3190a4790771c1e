/*
 * Remote check whose answer the health gauge compares against ok.
 */
package com.ixdeto.kit.actuator.dubbo.checker;

public interface DubboCheckerService {

	String check();

}
