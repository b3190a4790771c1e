package com.ixdeto.kit.test;

import com.ixdeto.kit.kafka.utils.KafkaDriver;
import com.ixdeto.kit.prop.PropConstants;
import com.ixdeto.kit.test.kafka.TestHandlerA;
import com.ixdeto.kit.test.kafka.TestHandlerB;

import javax.annotation.PostConstruct;

import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.stereotype.Component;

@Component
public class TestKafkaConsumer {

	/**
	 * Starts TestHandlerA and TestHandlerB on dm_1, each in its own group, before the runners send.
	 */
	@PostConstruct
	public void start() throws InterruptedException {
		KafkaDriver kafkaDriver = KafkaDriver.drive(PropConstants.getProperties("kafka.bootstrap.servers"));
		ConcurrentMessageListenerContainer a = kafkaDriver.startConsumer("dm_1", "kit-test-a", new TestHandlerA(), 1, null);
		ConcurrentMessageListenerContainer b = kafkaDriver.startConsumer("dm_1", "kit-test-b", new TestHandlerB(), 1, null);
		// A new group reads from the latest offset: wait for the partitions, or the message is missed.
		while (a.getAssignedPartitions().isEmpty() || b.getAssignedPartitions().isEmpty()) {
			Thread.sleep(100);
		}
	}

}
