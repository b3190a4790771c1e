/*
 * Starts an in-process broker, then boots a context whose Consumer extends RocketMQConsumer with
 * one @Topic method named by a placeholder and one by a literal topic, and checks that a message
 * sent to each topic reaches its method. It also checks that the RClient bean carries the send
 * timeout from rocketmq.producer.send-message-timeout.
 */
package com.ixdeto.kit.rocketmq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdeto.kit.rocketmq.springboot.RocketMQConsumer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.util.ReflectionTestUtils;

// RocketMQServer first, so that the broker stops after the context is closed
@ExtendWith(RocketMQServer.class)
@SpringBootTest(classes = RocketMQConsumerTest.Consumer.class, properties = {"rocketmq.producer.group=kit-test",
        "rocketmq.producer.send-message-timeout=4321", "kit.order-topic=kit-order"})
@DirtiesContext
class RocketMQConsumerTest {
    // Queues let the test block until the consumer thread delivers each message.
    static final BlockingQueue<String> ORDERS = new LinkedBlockingQueue<>();
    static final BlockingQueue<User> USERS = new LinkedBlockingQueue<>();

    @EnableAutoConfiguration
    @RocketMQMessageListener(topic = "${kit.order-topic}", consumerGroup = "kit-test")
    static class Consumer extends RocketMQConsumer {
        /**
         * The placeholder resolves through kit.order-topic to kit-order.
         */
        @Topic("${kit.order-topic}")
        public void order(String text) {
            ORDERS.add(text);
        }

        @Topic("kit-user")
        public void user(User user) {
            USERS.add(user);
        }
    }

    // Public class and field so fastjson can create it and set name.
    public static class User {
        public String name;
    }

    @Autowired
    RocketMQTemplate template;
    @Autowired
    RClient rClient;

    @Test
    void dispatchesEachTopicToItsMethod() throws Exception {
        template.syncSend("kit-user", "{\"name\":\"ann\"}");
        template.syncSend("kit-order", "order-1");
        // Each poll waits up to 30 seconds; a timeout gives null and fails the test.
        assertEquals("order-1", ORDERS.poll(30, TimeUnit.SECONDS));
        assertEquals("ann", USERS.poll(30, TimeUnit.SECONDS).name);
    }

    @Test
    void rClientCarriesSendTimeout() {
        // Read by reflection, since RClient has no getter for the field.
        assertEquals(4321L, ReflectionTestUtils.getField(rClient, "defaultSendMessageTimeout"));
    }
}
