/*
 * Same handling as TestHandlerA: prints the received value framed by dashes and ignores the key.
 */
package com.ixdeto.kit.test.kafka;

import com.ixdeto.kit.kafka.consumer.KafkaConsumerListener;

public class TestHandlerB extends KafkaConsumerListener<String> {

	@Override
	public void processMessage(String key, String s) {
		System.out.println("------------" + s + "---------------");
		
	}

}
