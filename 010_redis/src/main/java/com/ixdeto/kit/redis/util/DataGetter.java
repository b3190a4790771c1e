package com.ixdeto.kit.redis.util;

/**
 * Loads the value for a cache miss of RedisClient.getCache.
 */
public interface DataGetter<T> {

	T getData();
}
