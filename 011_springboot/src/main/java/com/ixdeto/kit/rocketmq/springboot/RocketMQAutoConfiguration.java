/*
 * Registers an RClient bean built from the injected RocketMQTemplate whenever the
 * rocketmq.name-server property is set, and gives it a default send timeout read from
 * configuration.
 */
package com.ixdeto.kit.rocketmq.springboot;

import com.ixdeto.kit.rocketmq.RClient;

import javax.annotation.Resource;

import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
@ConditionalOnProperty(name = "rocketmq.name-server")
public class RocketMQAutoConfiguration {

    @Resource
    private RocketMQTemplate rocketMQTemplate;

    @Bean
    public RClient rClient(Environment environment) {
        RClient rClient = RClient.getClient(rocketMQTemplate);
        // Falls back to 3000 when the property is absent; a non-numeric value makes Long.parseLong
        // throw, and the bean is not created.
        String sendMessageTimeout = environment.getProperty("rocketmq.producer.send-message-timeout", "3000");
        long timeout = Long.parseLong(sendMessageTimeout);
        rClient.setDefaultSendMessageTimeout(timeout);
        return rClient;
    }
}
