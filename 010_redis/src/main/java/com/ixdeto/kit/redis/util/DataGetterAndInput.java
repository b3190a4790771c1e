package com.ixdeto.kit.redis.util;

/**
 * Loads the value for a cache miss of RedisClient.getCacheAndInput, and says whether to store it.
 */
public interface DataGetterAndInput<T> {

	DataTuple<T> getData();
}
