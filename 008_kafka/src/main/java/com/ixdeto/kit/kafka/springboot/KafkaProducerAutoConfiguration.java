/*
 * Creates a KafkaProducerClient over a KafkaDriver only when kafka.bootstrap.servers is present in
 * the Spring environment. The servers passed to the driver are read through PropConstants, not
 * from the environment the condition checked.
 */
package com.ixdeto.kit.kafka.springboot;

import com.ixdeto.kit.kafka.producer.KafkaProducerClient;
import com.ixdeto.kit.kafka.utils.KafkaDriver;
import com.ixdeto.kit.prop.PropConstants;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * KafkaProducerClient over a KafkaDriver on kafka.bootstrap.servers, only when that property is set.
 */
@Configuration
@ConditionalOnProperty(name = "kafka.bootstrap.servers")
public class KafkaProducerAutoConfiguration {

    private static final String KAFKA_BOOTSTRAP_SERVERS = "kafka.bootstrap.servers";

    @Bean
    public KafkaProducerClient kafkaProducerClient() {
        // The driver is built here and owned only by this client.
        return new KafkaProducerClient(new KafkaDriver(PropConstants.getProperties(KAFKA_BOOTSTRAP_SERVERS)));
    }

}
