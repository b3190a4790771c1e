/*
 * Sends data to a topic by passing it to KafkaDriver.send, which takes the data first and the
 * topic second.
 */
package com.ixdeto.kit.kafka.producer;

import com.ixdeto.kit.kafka.utils.KafkaDriver;

/**
 * KafkaProducerClient
 *
 */

public class KafkaProducerClient {

    private final KafkaDriver kafkaDriver;

    public KafkaProducerClient(KafkaDriver kafkaDriver) {
        this.kafkaDriver = kafkaDriver;
    }

    public void send(String topic, Object data) {
        kafkaDriver.send(data, topic);
    }

}
