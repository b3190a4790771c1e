/*
 * Meters every Dubbo call by handing each invocation, on both the provider and the consumer filter
 * chain, to DubboHealthBizData.timer and returning whatever it gives back.
 */
package com.ixdeto.kit.actuator.dubbo.health;

import com.ixdeto.kit.actuator.dubbo.health.biz.DubboHealthBizData;

import org.apache.dubbo.common.constants.CommonConstants;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

/**
 * Meters each Dubbo call, on the provider and on the consumer side.
 */
@Activate(group = {CommonConstants.PROVIDER, CommonConstants.CONSUMER})
public class DubboHealthFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // The filter never calls invoker.invoke itself, so the timer is the only place the rest of
        // the chain can run, and its result is the call's result.
        return DubboHealthBizData.timer(invoker, invocation);
    }
}
