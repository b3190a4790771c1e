/*
 * Parses each record's JSON value into the subclass's type argument V, resolved as a reflective
 * Type rather than a Class, and hands the key and object to processMessage with no acknowledgment
 * step.
 */
package com.ixdeto.kit.kafka.consumer;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.ParameterizedType;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.listener.MessageListener;

/**
 * KafkaConsumerClassTypeListener
 *
 */

public abstract class KafkaConsumerClassTypeListener<V> implements
        MessageListener<String, String>{

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public void onMessage(ConsumerRecord<String, String> data) {
        log.info("receive message:" + data.value());
        // The message's "@type" is taken only when it names V or a subclass of V.
        V dataDto = JSON.parseObject(data.value(),
                ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
        // Nothing here catches exceptions, so anything thrown by parsing or processMessage
        // propagates out of onMessage to the container.
        this.processMessage(data.key(), dataDto);
    }

    public abstract void processMessage(String key, V value);
}
