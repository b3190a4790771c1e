package com.ixdeto.kit.redis.util;

/**
 * A loaded value and whether RedisClient.getCacheAndInput stores it.
 */
public class DataTuple<T> {

	private final boolean putCache;

	private final T value;

	public DataTuple(boolean putCache, T value) {
		this.putCache = putCache;
		this.value = value;
	}

	public boolean isPutCache() {
		return putCache;
	}

	public T getValue() {
		return value;
	}
}
