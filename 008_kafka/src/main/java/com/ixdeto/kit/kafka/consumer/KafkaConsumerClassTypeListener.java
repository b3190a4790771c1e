package com.ixdeto.kit.kafka.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;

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
        if (!ParserConfig.getGlobalInstance().isAutoTypeSupport()) {
            ParserConfig.getGlobalInstance().setAutoTypeSupport(true);
        }
        log.info("receive message:" + data.value());
        Object dataDto = JSON.parse(data.value());
        this.processMessage(data.key(), (V)dataDto);
    }

    public abstract void processMessage(String key, V value);
}
