/*
 * Boots full auto-configuration, with this test class as the configuration, after starting an
 * embedded Apollo, and checks that the RedisClient bean can store, read and run the "pair" script.
 * A context holding only PropAutoConfiguration is expected to have no RedissonClient bean.
 */
package com.ixdeto.kit.redis.springboot;

import static org.assertj.core.api.Assertions.*;

import com.ctrip.framework.apollo.mockserver.EmbeddedApollo;
import com.ixdeto.kit.redis.util.RedisClient;
import java.util.List;
import org.junit.jupiter.api.*;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

@SpringBootTest(classes = PropAutoConfigurationTest.class)
@EnableAutoConfiguration
class PropAutoConfigurationTest {
    @Autowired RedisClient redisClient;

    @BeforeAll
    static void startApollo() throws Throwable {
        // Anonymous subclass whose initializer calls the protected before(), starting the mock
        // server; the instance is not kept.
        new EmbeddedApollo() { { before(); } };
    }

    @Test
    void givesAWorkingClientOverTheSentinel() {
        redisClient.putStringCache("t:auto", "x");
        assertThat(redisClient.getStringCache("t:auto")).isEqualTo("x");
        // The script is expected to echo its two arguments back as a list.
        assertThat(redisClient.executeNamedScript("pair", List.class, "a", "b")).containsExactly("a", "b");
    }

    @Test
    void noBeansWithoutTheSentinelAddress() {
        new ApplicationContextRunner().withUserConfiguration(PropAutoConfiguration.class)
                .run(ctx -> assertThat(ctx).doesNotHaveBean(RedissonClient.class));
    }
}
