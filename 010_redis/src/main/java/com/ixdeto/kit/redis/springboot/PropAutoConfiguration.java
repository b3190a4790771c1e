/*
 * Builds one Redisson client for a Redis sentinel setup from values read through PropConstants,
 * then hands it to three helper beans. Spring activates all of this only when the property
 * redis.sentinel.address is present. Each helper factory gets the same RedissonClient bean
 * injected, so they share its connection pools.
 */
package com.ixdeto.kit.redis.springboot;

import com.ixdeto.kit.prop.PropConstants;
import com.ixdeto.kit.redis.lock.RedisDistributLock;
import com.ixdeto.kit.redis.script.RedisScriptScanner;
import com.ixdeto.kit.redis.util.RedisClient;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "redis.sentinel.address")
public class PropAutoConfiguration {
	
	private static final String REDIS_MASTER_NAME = "redis.master.name";
	private static final String REDIS_SENTINEL_ADDRESS = "redis.sentinel.address";
	private static final String REDIS_PASSWORD = "redis.password";
	private static final String REDIS_DBINDEX = "redis.dbindex";
	
	/**
	 * Pool sizes and the database index go through Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException and stops the context from starting.
	 */
	private static final String REDIS_MASTER_MIN_IDLE_SIZE = "redis.master.min.idle.size";
	private static final String REDIS_MASTER_POOL_SIZE = "redis.master.pool.size";
	private static final String REDIS_SLAVE_POOL_SIZE = "redis.slave.pool.size";
	private static final String REDIS_SLAVE_MIN_IDLE_SIZE = "redis.slave.min.idle.size";
	
	@Bean
    public RedissonClient redissonClient(){
        Config config = new Config();
        // The whole redis.sentinel.address value is passed as a single sentinel address.
        config.useSentinelServers().setMasterName(PropConstants.getProperties(REDIS_MASTER_NAME))
        .addSentinelAddress(PropConstants.getProperties(REDIS_SENTINEL_ADDRESS))
        .setDatabase(Integer.parseInt(PropConstants.getProperties(REDIS_DBINDEX)))
        .setPassword(PropConstants.getProperties(REDIS_PASSWORD))
        .setMasterConnectionPoolSize(Integer.parseInt(PropConstants.getProperties(REDIS_MASTER_POOL_SIZE)))
        .setMasterConnectionMinimumIdleSize(Integer.parseInt(PropConstants.getProperties(REDIS_MASTER_MIN_IDLE_SIZE)))
        .setSlaveConnectionPoolSize(Integer.parseInt(PropConstants.getProperties(REDIS_SLAVE_POOL_SIZE)))
        .setSlaveConnectionMinimumIdleSize(Integer.parseInt(PropConstants.getProperties(REDIS_SLAVE_MIN_IDLE_SIZE)));  
        // Redisson.create connects using this config when the bean is built, so unreachable
        // sentinels fail at startup.
        return Redisson.create(config);
    }
	
	@Bean
	public RedisClient redisClient(RedissonClient redissonClient){
		return new RedisClient(redissonClient);
    }
	
	@Bean
	public RedisDistributLock redisDistributLock(RedissonClient redissonClient){
		return new RedisDistributLock(redissonClient);
    }
	
	@Bean
    public RedisScriptScanner redisScriptScanner(RedissonClient redissonClient){
		return new RedisScriptScanner(redissonClient, "classpath*:lua/*.lua");
    }
	
}
