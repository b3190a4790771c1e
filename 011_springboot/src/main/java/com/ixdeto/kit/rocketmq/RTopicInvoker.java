/*
 * Decodes a message body as UTF-8, then passes the text unchanged to a String parameter or parses
 * it as JSON into the parameter type with fastjson, and calls the method on the target through
 * hutool's ReflectUtil; for example, {"name":"ann"} becomes a User whose name is "ann".
 */
package com.ixdeto.kit.rocketmq;

import cn.hutool.core.util.ReflectUtil;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.apache.rocketmq.common.message.MessageExt;

/**
 * 把消息体转换为方法的参数类型, 并调用 @Topic 方法
 */
public class RTopicInvoker {
    private final Class<?> paramType;
    private final Method method;

    public RTopicInvoker(Class<?> paramType, Method method) {
        this.paramType = paramType;
        this.method = method;
    }

    public void invoke(Object target, MessageExt message) {
        String text = new String(message.getBody(), StandardCharsets.UTF_8);
        Object param = String.class.equals(paramType) ? text : JSON.parseObject(text, paramType);
        ReflectUtil.invoke(target, method, param);
    }
}
