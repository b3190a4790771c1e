/*
 * Builds a String-keyed, String-valued Kafka producer template from a bootstrap server list,
 * optionally creates an admin client, and starts listener containers that consume topics from the
 * same servers. A process-wide shared instance comes from drive and is replaced by reDrive.
 * newDriver and newDriverWithTopic return separate instances that the class does not keep.
 * Outgoing objects are serialized to JSON with fastjson, and listeners receive the raw String
 * values.
 */
package com.ixdeto.kit.kafka.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.ixdeto.kit.prop.PropConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.BatchAcknowledgingMessageListener;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.MessageListener;

public class KafkaDriver {


    /**
     * Shared instance behind drive and reDrive, which read and write it under the class lock.
     */
    private static KafkaDriver kafkaDriver;

    private String bootstrapServers;

    private KafkaTemplate kafkaTemplate;

    private AdminClient adminClient;

    /**
     * Topic used by sendWithTopic; set by newDriverWithTopic or setCustomTopic, null otherwise.
     */
    private String customTopic;



    /**
     * Once the shared instance exists, later drive calls return it unchanged and ignore their
     * arguments, so pointing at other servers needs reDrive. Here there is no admin client and
     * autoFlush is false.
     */
    public static synchronized KafkaDriver drive(String bootstrapServers) {
        if (kafkaDriver == null) {
            kafkaDriver = new KafkaDriver(bootstrapServers, false, false);
        }
        return kafkaDriver;
    }

    public static synchronized KafkaDriver drive (String bootstrapServers,boolean autoFlush) {
        if (kafkaDriver == null) {
            kafkaDriver = new KafkaDriver(bootstrapServers, false, autoFlush);
        }
        return kafkaDriver;
    }

    /**
     * Arguments arrive as (autoFlush, initAdminClient), but the constructor takes
     * (isInitAdminClient, autoFlush), so they are swapped on the way through.
     */
    public static synchronized KafkaDriver drive (String bootstrapServers, boolean autoFlush, boolean initAdminClient) {
        if (kafkaDriver == null) {
            kafkaDriver = new KafkaDriver(bootstrapServers, initAdminClient, autoFlush);
        }
        return kafkaDriver;
    }

    /**
     * Always builds a new shared instance without an admin client; code still holding the previous
     * reference keeps using the old driver.
     */
    public static synchronized KafkaDriver reDrive(String bootstrapServers, boolean autoFlush) {
        kafkaDriver = new KafkaDriver(bootstrapServers, false, autoFlush);
        return kafkaDriver;
    }

    public static KafkaDriver newDriverWithTopic(String bootstrapServers, String topic, boolean autoFlush) {
        KafkaDriver kafkaDriver = new KafkaDriver(bootstrapServers, false, autoFlush);
        kafkaDriver.setCustomTopic(topic);
        return kafkaDriver;
    }


    public static KafkaDriver newDriver(String bootstrapServers, boolean autoFlush) {
        return new KafkaDriver(bootstrapServers, false, autoFlush);
    }

    /**
     * The template is built in the constructor, so this throws only after setKafkaTemplate(null);
     * the default topic set here is where send(Object) delivers.
     */
    public void setDefaultTopic(String defaultTopic) {
        if(kafkaTemplate ==null) {
            throw new RuntimeException("please init kafka driver first");
        }
        kafkaTemplate.setDefaultTopic(defaultTopic);
    }

    /**
     * The one-argument constructor defaults autoFlush to true, unlike drive, whose default is
     * false.
     */
    public KafkaDriver(String bootstrapServers) {
        this(bootstrapServers, false, true);
    }


    public KafkaDriver(String bootstrapServers,boolean autoFlush) {
        this(bootstrapServers, false, autoFlush);
    }

    public KafkaDriver(String bootstrapServers, boolean isInitAdminClient, boolean autoFlush) {
        this.bootstrapServers = bootstrapServers;
        Map<String,Object> kafkaTemplateProperties = initKafkaTemplateProperties(bootstrapServers);
        DefaultKafkaProducerFactory producerFactory = new DefaultKafkaProducerFactory(kafkaTemplateProperties);
        // With autoFlush true the template flushes after every send, giving up batching for
        // immediate delivery.
        kafkaTemplate = new KafkaTemplate(producerFactory,autoFlush);

        // Without this flag adminClient stays null, and createTopic and removeTopic need
        // setAdminClient first.
        if (isInitAdminClient) {
            Properties properties = new Properties();
            properties.put("bootstrap.servers",bootstrapServers);
            properties.put("client.id",PropConstants.getAppId());
            adminClient = AdminClient.create(properties);
        }
    }


    /**
     * Each call builds its own consumer factory and container and starts it before returning;
     * stopping it is up to the caller. concurrency sets how many consumers the container runs, and
     * a null ackMode falls back to BATCH.
     */
    public ConcurrentMessageListenerContainer startConsumer(String topicName,String groupId,
                                                            MessageListener listener,int concurrency,
                                                            ContainerProperties.AckMode ackMode) {
        Map<String,Object> propertiesMap = initKafkaConsumerProperties(groupId);
        DefaultKafkaConsumerFactory consumerFactory = new DefaultKafkaConsumerFactory(propertiesMap);
        ContainerProperties containerProperties = new ContainerProperties(topicName);
        containerProperties.setMessageListener(listener);
        containerProperties.setAckMode(ackMode == null ? ContainerProperties.AckMode.BATCH : ackMode);
        ConcurrentMessageListenerContainer container = new ConcurrentMessageListenerContainer(consumerFactory, containerProperties);
        container.setConcurrency(concurrency);
        container.start();
        return container;
    }


    public ConcurrentMessageListenerContainer startBatchConsumer(String topicName,String groupId,
                                                                 BatchAcknowledgingMessageListener listener,
                                                                 int concurrency) {
        Map<String,Object> propertiesMap = initKafkaConsumerProperties(groupId);
        DefaultKafkaConsumerFactory consumerFactory = new DefaultKafkaConsumerFactory(propertiesMap);
        ContainerProperties containerProperties = new ContainerProperties(topicName);
        containerProperties.setMessageListener(listener);
        // MANUAL is fixed here, so the batch listener must call acknowledge itself for offsets to
        // be committed.
        containerProperties.setAckMode(ContainerProperties.AckMode.MANUAL );
        ConcurrentMessageListenerContainer container = new ConcurrentMessageListenerContainer(consumerFactory, containerProperties);
        container.setConcurrency(concurrency);
        container.start();
        return container;
    }

    public void createTopic(String topicName,int numPartitions) throws Exception{
        // Uses one replica per partition; get() blocks until the broker finishes and rethrows any
        // failure wrapped in an ExecutionException.
        NewTopic newTopic = new NewTopic(topicName,numPartitions,(short)1);
        adminClient.createTopics(Lists.newArrayList(newTopic)).all().get();
    }

    public void removeTopic(String topicName) throws Exception {
        adminClient.deleteTopics(Lists.newArrayList(topicName)).all().get();
    }


    /**
     * Always JSON-encodes, so a String payload goes out as a quoted JSON string. The key is null,
     * which leaves partition choice to the producer.
     */
    public void send(Object data,String topic) {
        kafkaTemplate.send(topic,null, JSON.toJSONString(data));
    }

    public void send(Object data) {
        // Strings go out as-is and other objects as JSON, to the template's default topic. For
        // example, "abc" is sent as abc here, while send("abc", topic) sends it with surrounding
        // quotes.
        kafkaTemplate.sendDefault(data instanceof String ? data : JSON.toJSONString(data));
    }


    public void sendWithTopic(Object data) {
        kafkaTemplate.send(getCustomTopic(), null, JSON.toJSONString(data));
    }


    private Map<String, Object> initKafkaConsumerProperties(String groupId) {
        Map<String, Object> kafkaConsumerProperties = new HashMap<>();
        kafkaConsumerProperties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        kafkaConsumerProperties.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        // Auto commit is off, which hands offset commits to the container's ack mode.
        kafkaConsumerProperties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        // 60000 ms is a 60 s session timeout; the 1200000 ms below allows 20 minutes between polls
        // before the consumer is dropped from the group.
        kafkaConsumerProperties.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "60000");
        kafkaConsumerProperties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
                "org.apache.kafka.common.serialization.StringDeserializer");
        kafkaConsumerProperties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
                "org.apache.kafka.common.serialization.StringDeserializer");
        kafkaConsumerProperties.put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG,"1200000");
        // The client id is the app id plus "_" and a random number from 0 to 999.
        kafkaConsumerProperties.put(ConsumerConfig.CLIENT_ID_CONFIG,PropConstants.getAppId()+"_"+new Random().nextInt(1000));
        return kafkaConsumerProperties;
    }


    private Map<String, Object> initKafkaTemplateProperties(String kafkaBootstrapServers) {
        Map<String, Object> kafkaTemplateProperties = new HashMap<>();
        kafkaTemplateProperties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaBootstrapServers);
        // Allows up to 3 retries per failed send, with 16384-byte (16 KiB) batches, a 1 ms linger
        // and 33554432 bytes (32 MiB) of buffer memory.
        kafkaTemplateProperties.put(ProducerConfig.RETRIES_CONFIG, 3);
        kafkaTemplateProperties.put(ProducerConfig.BATCH_SIZE_CONFIG, 16384);
        kafkaTemplateProperties.put(ProducerConfig.LINGER_MS_CONFIG, 1);
        kafkaTemplateProperties.put(ProducerConfig.BUFFER_MEMORY_CONFIG, 33554432);
        kafkaTemplateProperties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG,
                "org.apache.kafka.common.serialization.StringSerializer");
        kafkaTemplateProperties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG,
                "org.apache.kafka.common.serialization.StringSerializer");
        kafkaTemplateProperties.put(ProducerConfig.CLIENT_ID_CONFIG, PropConstants.getAppId()+"_"+new Random().nextInt(1000));
        return kafkaTemplateProperties;
    }

    public AdminClient getAdminClient() {
        return adminClient;
    }

    public void setAdminClient(AdminClient adminClient) {
        this.adminClient = adminClient;
    }

    public KafkaTemplate getKafkaTemplate() {
        return kafkaTemplate;
    }

    public void setKafkaTemplate(KafkaTemplate kafkaTemplate) {
        this.kafkaTemplate = kafkaTemplate;
    }

    public String getCustomTopic() {
        return customTopic;
    }

    public void setCustomTopic(String customTopic) {
        this.customTopic = customTopic;
    }

    public String getBootstrapServers() {
        return bootstrapServers;
    }
}
