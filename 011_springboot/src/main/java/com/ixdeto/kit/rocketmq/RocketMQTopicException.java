package com.ixdeto.kit.rocketmq;

/**
 * 消息的 Topic 没有对应的 @Topic 方法
 */
public class RocketMQTopicException extends RuntimeException {
    public RocketMQTopicException(String topic) {
        super("[RocketMQ] Topic[" + topic + "]没有对应的 @Topic 方法");
    }
}
