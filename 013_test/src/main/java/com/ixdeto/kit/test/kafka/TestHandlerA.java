/*
 * Kafka consumer handler that prints the message value it receives between dashes, ignoring the
 * key.
 */
package com.ixdeto.kit.test.kafka;

import com.ixdeto.kit.kafka.consumer.KafkaConsumerListener;

public class TestHandlerA extends KafkaConsumerListener<String> {

	@Override
	public void processMessage(String key, String s) {
		System.out.println("------------" + s + "---------------");
		
	}

}
