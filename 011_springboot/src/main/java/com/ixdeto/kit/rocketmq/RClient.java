/*
 * Keeps one client per RocketMQTemplate in a static map, so each call to getClient with the same
 * template returns the same object; computeIfAbsent creates it at most once even when first calls
 * race. The default send timeout stays 0 until setDefaultSendMessageTimeout is called.
 */
package com.ixdeto.kit.rocketmq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.spring.core.RocketMQTemplate;

/**
 * RocketMQTemplate 之上的客户端, 每个 template 只有一个
 */
public class RClient {
    private static final Map<RocketMQTemplate, RClient> CLIENTS = new ConcurrentHashMap<>();

    private final RocketMQTemplate rocketMQTemplate;
    private long defaultSendMessageTimeout;

    private RClient(RocketMQTemplate rocketMQTemplate) {
        this.rocketMQTemplate = rocketMQTemplate;
    }

    public static RClient getClient(RocketMQTemplate rocketMQTemplate) {
        return CLIENTS.computeIfAbsent(rocketMQTemplate, RClient::new);
    }

    public void setDefaultSendMessageTimeout(long defaultSendMessageTimeout) {
        this.defaultSendMessageTimeout = defaultSendMessageTimeout;
    }
}
