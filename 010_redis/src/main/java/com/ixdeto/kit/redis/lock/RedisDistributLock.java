package com.ixdeto.kit.redis.lock;

import org.redisson.api.RedissonClient;

/**
 * Distributed lock over the shared RedissonClient.
 */
public class RedisDistributLock {

	private final RedissonClient redissonClient;

	public RedisDistributLock(RedissonClient redissonClient) {
		this.redissonClient = redissonClient;
	}
}
