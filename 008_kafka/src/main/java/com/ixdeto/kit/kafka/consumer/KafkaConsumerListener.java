/*
 * Works like the acknowledging listener but without an Acknowledgment. Each record's JSON value is
 * parsed into the subclass's type argument V and handed to processMessage with the record key, and
 * committing is left to the container's ack mode.
 */
package com.ixdeto.kit.kafka.consumer;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.ParameterizedType;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.listener.MessageListener;

/**
 * KafkaConsumerListener
 *
 */

public abstract class KafkaConsumerListener<V> implements
        MessageListener<String, String>{

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public void onMessage(ConsumerRecord<String, String> data) {
        log.info("receive message:" + data.value());
        V dataDto = JSON.parseObject(data.value(), this.getClazz());
        this.processMessage(data.key(), dataDto);
    }

    public Class<V> getClazz() {
        // Requires the concrete listener to extend this class directly with a concrete type
        // argument, or this cast fails.
        ParameterizedType parameterizedType = (ParameterizedType) this.getClass().getGenericSuperclass();
        return (Class<V>) parameterizedType.getActualTypeArguments()[0];
    }
    public abstract void processMessage(String key, V value);

}
