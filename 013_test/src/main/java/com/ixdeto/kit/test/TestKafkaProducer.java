/*
 * Once the Spring context has started, passes dm_1 and one fixed text to the injected producer
 * client's send method.
 */
package com.ixdeto.kit.test;

import com.ixdeto.kit.kafka.producer.KafkaProducerClient;

import javax.annotation.Resource;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class TestKafkaProducer implements CommandLineRunner {
	
	/**
	 * Spring fills this by name, falling back to type, before run is called.
	 */
	@Resource
	private KafkaProducerClient kafkaProducerClient;
	
	public void run(String... args) throws Exception{
		kafkaProducerClient.send("dm_1", "this is msg for testA");
	}

}
