/*
 * When Sentinel blocks a Dubbo call, looks up a fallback registered for the service interface
 * through LimitManager and picks the result. It returns the block exception wrapped in an
 * RpcResult when no fallback bean or matching method exists. It re-invokes the original invoker
 * when the fallback is marked rollback. Otherwise it returns the fallback method's return value.
 */
package com.ixdeto.kit.sentinel.limit;

import com.alibaba.csp.sentinel.adapter.dubbo.fallback.DubboFallback;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeastDubboFallback implements DubboFallback {
	private final Logger log = LoggerFactory.getLogger(getClass());

	
	@Override
	public Result handle(Invoker<?> invoker, Invocation invocation, BlockException e) {
		log.warn("--- [sentinel] [handle fallback] fallback method:"+invocation.getMethodName());
		Class service = invoker.getInterface();
		String methodName = invocation.getMethodName();
		LimitFallbackInvoker fallbackInvoker = LimitManager.getFallbackBean(service);
		if(fallbackInvoker!=null) {
			// Matching uses both the method name and the parameter types, so overloaded methods
			// resolve separately.
			LimitFallbackInvocation fallbackInvocation = fallbackInvoker.findFallbackInvocation(methodName, invocation.getParameterTypes());
			if(fallbackInvocation==null) {
				return new RpcResult(e);
			}else {
				// Rollback sends the same invocation on to the original invoker, so the blocked
				// call still runs.
				if(fallbackInvocation.isRollback()) {
					return invoker.invoke(invocation);
				} else {
					// Errors thrown by the fallback are logged; the caller receives the block
					// exception.
					try {
						return new RpcResult(fallbackInvocation.invoke(invocation.getArguments()));
					} catch (Throwable e1) {
						log.error("--- [sentinel] [handle fallback] fallback method failed:"+methodName, e1);
						return new RpcResult(e);
					}
				}
			}
		} else {
			return new RpcResult(e);
		}
	}

}
