// Launcher for the sample app 013_test: one Kafka broker on localhost:<port> (default 9092) with topic dm_1, until stopped.
package com.ixdeto.kit.stubs;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class KafkaBrokerLauncher {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1, "dm_1").kafkaPorts(port);
        broker.afterPropertiesSet();
        System.out.println("Kafka broker on " + broker.getBrokersAsString());
        Thread.currentThread().join();
    }
}
