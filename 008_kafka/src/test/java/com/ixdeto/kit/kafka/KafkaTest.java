/*
 * Runs KafkaDriver and the consumer listener types against an embedded broker with five
 * single-partition topics, one per test. A static driver built once serves all tests, and each
 * group, named after its topic, is set to start at offset 0 so a message sent before the
 * consumer's first fetch is not skipped. Each test starts a consumer, waits for its partition,
 * sends, then polls got for up to 10 s per message. The Apollo mock supplies
 * kafka.bootstrap.servers for the one test that boots a Spring context.
 */
package com.ixdeto.kit.kafka;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ctrip.framework.apollo.mockserver.EmbeddedApollo;
import com.ixdeto.kit.kafka.consumer.*;
import com.ixdeto.kit.kafka.producer.KafkaProducerClient;
import com.ixdeto.kit.kafka.utils.KafkaDriver;
import java.util.*;
import java.util.concurrent.*;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.*;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.kafka.listener.*;
import org.springframework.kafka.listener.ContainerProperties.AckMode;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.ContainerTestUtils;

@EmbeddedKafka(partitions = 1, topics = {"pojo", "ack", "type", "batch", "boot"})
class KafkaTest {
    static class Apollo extends EmbeddedApollo {
        void start() throws Throwable { before(); }
    }
    static KafkaDriver driver;
    // JUnit builds a new instance per test, so each test's listeners fill their own queue.
    final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

    public static class Pojo { public String name = "a"; }
    public static class Sub extends Pojo { }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App { }

    @BeforeAll
    static void start(EmbeddedKafkaBroker broker) throws Throwable {
        Apollo apollo = new Apollo();
        apollo.start();
        // Lets the Spring context in producerClientIsConfiguredFromProps find the broker.
        apollo.addOrModifyProperty("application", "kafka.bootstrap.servers", broker.getBrokersAsString());
        driver = KafkaDriver.newDriver(broker.getBrokersAsString(), true);
        // A new group starts at the latest offset, which it may look up after a test's send, so each
        // topic's own group is set to start at the beginning.
        AdminClient admin = new KafkaDriver(broker.getBrokersAsString(), true, true).getAdminClient();
        for (String topic : List.of("pojo", "ack", "type", "batch", "boot")) {
            // listen gives the topic as both names to startConsumer, so each group is named after
            // its topic and this offset 0 on partition 0 applies to it.
            admin.alterConsumerGroupOffsets(topic, Map.of(new TopicPartition(topic, 0), new OffsetAndMetadata(0))).all().get();
        }
    }

    static <C> C assigned(C container) {
        // Waits until one partition is assigned, so sends made afterwards reach the consumer.
        ContainerTestUtils.waitForAssignment(container, 1);
        return container;
    }

    static MessageListenerContainer listen(String topic, MessageListener<?, ?> listener, AckMode ackMode) {
        return assigned(driver.startConsumer(topic, topic, listener, 1, ackMode));
    }

    @Test
    void listenerGetsJsonAsItsType() throws Exception {
        listen("pojo", new KafkaConsumerListener<Pojo>() {
            public void processMessage(String key, Pojo value) { got.add(value.name); }
        }, null);
        // One send names the topic, the other uses the default topic; both arrive as a Pojo with
        // name a.
        driver.send(new Pojo(), "pojo");
        driver.setDefaultTopic("pojo");
        driver.send(new Pojo());
        assertThat(Arrays.asList(got.poll(10, SECONDS), got.poll(10, SECONDS))).containsExactly("a", "a");
    }

    @Test
    void acknowledgedMessageIsNotGivenAgain() throws Exception {
        KafkaConsumerAcknowledgeListener<String> listener = new KafkaConsumerAcknowledgeListener<String>() {
            public void processMessage(String key, String value) { got.add(value); }
        };
        MessageListenerContainer first = listen("ack", listener, AckMode.MANUAL);
        driver.send("one", "ack");
        assertThat(got.poll(10, SECONDS)).isEqualTo("one");
        // Stopping the first container and starting a new one in the same group shows the offset
        // was committed: without the acknowledgment the restarted consumer would get one again
        // before two.
        first.stop();
        listen("ack", listener, AckMode.MANUAL);
        driver.send("two", "ack");
        assertThat(got.poll(10, SECONDS)).isEqualTo("two");
    }

    @Test
    void classTypeListenerGetsTheTypedClass() throws Exception {
        listen("type", new KafkaConsumerClassTypeListener<Pojo>() {
            public void processMessage(String key, Pojo value) { got.add(value); }
        }, null);
        driver.setDefaultTopic("type");
        // WriteClassName records Sub's class in the JSON, and the listener receives a Sub although
        // it is declared for Pojo.
        driver.send(JSON.toJSONString(new Sub(), SerializerFeature.WriteClassName));
        assertThat(got.poll(10, SECONDS)).isInstanceOf(Sub.class).hasFieldOrPropertyWithValue("name", "a");
        // The global fastjson instance still has auto type support off after the typed decoding.
        assertThat(ParserConfig.getGlobalInstance().isAutoTypeSupport()).isFalse();
    }

    @Test
    void batchConsumerGetsBatches() throws Exception {
        assigned(driver.startBatchConsumer("batch", "batch", (BatchAcknowledgingMessageListener<String, String>) (records, ack) -> {
            records.forEach(r -> got.add(r.value()));
            ack.acknowledge();
        }, 1));
        // Integers are sent and the listener reads them as strings 1, 2 and 3, in order because
        // the topic has one partition.
        List.of(1, 2, 3).forEach(i -> driver.send(i, "batch"));
        assertThat(Arrays.asList(got.poll(10, SECONDS), got.poll(10, SECONDS), got.poll(10, SECONDS))).containsExactly("1", "2", "3");
    }

    @Test
    void adminDriverCreatesAndRemovesTopics() throws Exception {
        KafkaDriver admin = new KafkaDriver(driver.getBootstrapServers(), true, true);
        admin.createTopic("made", 2);
        assertThat(admin.getAdminClient().describeTopics(List.of("made")).allTopicNames().get().get("made").partitions()).hasSize(2);
        admin.removeTopic("made");
        // Topic removal finishes asynchronously, so this polls up to 100 × 100 ms = 10 s.
        for (int i = 0; i < 100 && admin.getAdminClient().listTopics().names().get().contains("made"); i++) Thread.sleep(100);
        assertThat(admin.getAdminClient().listTopics().names().get()).doesNotContain("made");
    }

    @Test
    void producerClientIsConfiguredFromProps() throws Exception {
        listen("boot", new KafkaConsumerListener<String>() {
            public void processMessage(String key, String value) { got.add(value); }
        }, null);
        // With the Apollo bootstrap on, the property from the mock server is present, so the
        // auto-configuration creates the client and its send reaches the boot listener.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class).run("--apollo.bootstrap.enabled=true")) {
            context.getBean(KafkaProducerClient.class).send("boot", "hi");
            assertThat(got.poll(10, SECONDS)).isEqualTo("hi");
        }
        // Without the bootstrap the property is absent, the condition fails and no client bean
        // exists.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class).run()) {
            assertThat(context.getBeansOfType(KafkaProducerClient.class)).isEmpty();
        }
    }
}
