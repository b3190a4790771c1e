/*
 * Tests RedisClient without Spring against the Redis that PropAutoConfiguration's RedissonClient
 * reaches, built after an embedded Apollo starts. The database is flushed and the Lua scripts
 * under classpath*:lua/ are loaded once; the tests then share one static client and use keys
 * starting with "t:" or "ab:".
 */
package com.ixdeto.kit.redis.util;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.*;

import com.alibaba.fastjson.TypeReference;
import com.ctrip.framework.apollo.mockserver.EmbeddedApollo;
import com.ixdeto.kit.redis.springboot.PropAutoConfiguration;
import com.ixdeto.kit.redis.script.RedisScriptScanner;
import java.util.*;
import org.junit.jupiter.api.*;
import org.redisson.api.RedissonClient;

class RedisClientTest {
    static RedissonClient redisson;
    static RedisClient client;

    @BeforeAll
    static void connect() throws Throwable {
        new EmbeddedApollo() { { before(); } };
        redisson = new PropAutoConfiguration().redissonClient();
        // Flushed so counters and presence checks start from empty keys.
        redisson.getKeys().flushdb();
        client = new RedisClient(redisson);
        // Registers the named scripts, such as "pair", that the script test runs.
        new RedisScriptScanner(redisson, "classpath*:lua/*.lua").afterPropertiesSet();
    }

    /**
     * Remaining time to live in milliseconds, so 10000 means 10 seconds.
     */
    long ttl(String key) { return redisson.getKeys().remainTimeToLive(key); }

    @Test
    void putAndGetInEachForm() {
        client.putCache("t:j", new HashMap<>(Map.of("a", 1)), 10L);
        assertThat(client.<Map<?, ?>>getCache("t:j")).isEqualTo(Map.of("a", 1));
        assertThat(ttl("t:j")).isBetween(1L, 10000L);
        client.putStringCache("t:s", "{\"a\":1}");
        client.putIntegerCache("t:i", 7);
        client.putLongCache("t:l", 8L);
        assertThat(client.getStringCache("t:s")).isEqualTo("{\"a\":1}");
        assertThat(List.of(client.getIntegerCache("t:i"), client.getLongCache("t:l"))).containsExactly(7, 8L);
        client.putByteCache("t:k", "kryo", 10L, SECONDS);
        assertThat(client.<String>getByteCache("t:k")).isEqualTo("kryo");
        // Missing keys are left out of the result map instead of mapping to null.
        assertThat(client.mutiGet("t:j", "t:none")).containsOnlyKeys("t:j");
    }

    @Test
    void hashesCountersExpiryAndDelete() {
        client.putAllHashCache("t:h", Map.of("a", 1, "b", 2));
        client.putHashCache("t:h", "c", 3);
        client.deleteHashCache("t:h", "b");
        // Values come back in the order of the requested fields, with null for the deleted field
        // b.
        assertThat(client.<Integer>mutiHashGet("t:h", List.of("c", "b", "a"))).containsExactly(3, null, 1);
        // Traced from an empty key: incr gives 1, incr by 5 gives 6, decr gives 5, decr by 2 gives
        // 3.
        assertThat(List.of(client.incr("t:c"), client.incr("t:c", 5), client.decr("t:c"), client.decr("t:c", 2))).containsExactly(1L, 6L, 5L, 3L);
        client.expire("t:h", 10);
        client.expire("t:c", new Date(System.currentTimeMillis() + 10000));
        assertThat(List.of(ttl("t:h"), ttl("t:c"))).allMatch(t -> t > 0 && t <= 10000);
        assertThat(client.delCache("t:c")).isTrue();
    }

    @Test
    void deleteByPatternRefusesShortPatterns() {
        client.putCache("ab:1", 1);
        client.putCache("ab:2", 2);
        // The pattern "ab*" is refused, deleting nothing and returning 0, while "ab:*" deletes
        // both keys.
        assertThat(client.delCacheByPattern("ab*")).isZero();
        assertThat(client.delCacheByPattern("ab:*")).isEqualTo(2);
    }

    @Test
    void cacheAsideLoadsOnlyOnMiss() {
        int[] calls = {0};
        DataGetter<String> getter = () -> "v" + ++calls[0];
        // The second call is a hit, so the getter runs once and both results are "v1".
        assertThat(List.of(client.getCache("t:a", getter), client.getCache("t:a", getter))).containsExactly("v1", "v1");
        assertThat(client.getCacheAndInput("t:n", () -> new DataTuple<>(false, "x"), 10L, SECONDS)).isEqualTo("x");
        // A putCache of false returns the value without storing it.
        assertThat(client.hasKey("t:n")).isFalse();
    }

    @Test
    void dbIndexMethodsUseTheirOwnDatabase() {
        client.putCacheWithDbIndex(1, "t:db", "one", 10L, SECONDS);
        client.putCommCache("t:db", "zero");
        assertThat(List.of(client.getCacheWithDbIndex(1, "t:db"), client.getCommCache("t:db"))).containsExactly("one", "zero");
        // hasKey false shows that neither write went to the database hasKey reads.
        assertThat(client.hasKey("t:db")).isFalse();
        assertThat(client.delCommCache("t:db")).isTrue();
    }

    @Test
    void watchedTransactionFailsAfterAChange() {
        client.watch("t:w");
        client.putAllCacheInTx(Map.of("t:w", "1"));
        assertThat(client.getStringCache("t:w")).isEqualTo("1");
        client.watch("t:w");
        // Writing the watched key before the transaction makes the transaction abort and keep "2".
        client.putStringCache("t:w", "2");
        assertThatThrownBy(() -> client.putAllCacheInTx(Map.of("t:w", "3"))).hasMessage("事务被中断");
        assertThat(client.getStringCache("t:w")).isEqualTo("2");
        Map<String, Object> unset = new HashMap<>();
        unset.put("t:w", null);
        assertThatThrownBy(() -> client.putAllCacheInTx(unset));
        client.putAllCacheInTx(Map.of("t:w", "4"));
        assertThat(client.getStringCache("t:w")).isEqualTo("4");
    }

    @Test
    void namedScriptIsLoadedAgainAfterFlush() {
        assertThat(client.executeNamedScript("pair", new TypeReference<List<String>>() {}, "a", "b")).containsExactly("a", "b");
        // Flushing Redis's script cache drops the stored SHA; the next call still works, so the
        // client loads the script again.
        redisson.getScript().scriptFlush();
        // The number 1 passed as ARGV comes back as the text "1".
        assertThat(client.executeNamedScriptReadOnly("pair", List.class, "c", 1)).containsExactly("c", "1");
        // An unregistered name gives null.
        assertThat(client.executeNamedScript("none", String.class)).isNull();
    }
}
