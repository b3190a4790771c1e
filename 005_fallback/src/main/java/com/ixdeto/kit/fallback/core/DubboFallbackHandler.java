/*
 * Sentinel Dubbo provider fallback: a blocked call is renamed to its method name plus "Fallback"
 * (sayHello becomes sayHelloFallback) and invoked again on the same invoker, so the service must
 * expose that sibling method. Any exception along the way is returned as a failed async result.
 */
package com.ixdeto.kit.fallback.core;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.csp.sentinel.adapter.dubbo.fallback.DubboFallback;
import com.alibaba.csp.sentinel.slots.block.BlockException;

import java.lang.reflect.Method;

import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;

public class DubboFallbackHandler implements DubboFallback {

    private Method invocationMethod;

    private final String METHOD_SUFFIX = "Fallback";

    @Override
    public Result handle(Invoker<?> invoker, Invocation invocation, BlockException ex) {
        try {
            if (invocationMethod == null) {
                // The setter is resolved by name once, from the class of the first invocation
                // seen, and cached for later calls.
                invocationMethod = ReflectUtil.getMethodByName(invocation.getClass(), "setMethodName");
            }
            // change method name to fallback
            invocationMethod.invoke(invocation, StrUtil.format("{}{}", invocation.getMethodName(), METHOD_SUFFIX));
            return invoker.invoke(invocation);
        } catch (Exception e) {
            return AsyncRpcResult.newDefaultAsyncResult(e, invocation);
        }
    }

}
