/*
 * Wraps a RedissonClient with typed get and put helpers for plain keys, hashes, counters, queues,
 * local-cached maps and Lua scripts, picking a codec per method: Jackson JSON, plain strings or
 * Kryo bytes. Most single-key calls run inside a Cat transaction that records the key, and any
 * failure is logged and rethrown as RuntimeException. Clients for other database numbers are built
 * lazily from a copy of the main client's configuration and kept per index, with index 0 serving
 * the "Comm" methods. A separate raw connection to the master node is opened lazily and carries
 * WATCH, MULTI, SET and EXEC. Named Lua scripts come from a script manager and are reloaded and
 * retried when the server answers NOSCRIPT.
 */
package com.ixdeto.kit.redis.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.google.common.collect.Lists;
import com.ixdeto.kit.redis.lock.RedisDistributLock;
import com.ixdeto.kit.redis.script.RedisNamedScript;
import com.ixdeto.kit.redis.script.RedisScriptManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.redisson.Redisson;
import org.redisson.api.LocalCachedMapOptions;
import org.redisson.api.LocalCachedMapOptions.EvictionPolicy;
import org.redisson.api.LocalCachedMapOptions.ReconnectionStrategy;
import org.redisson.api.LocalCachedMapOptions.SyncStrategy;
import org.redisson.api.Node;
import org.redisson.api.NodeType;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RBatch;
import org.redisson.api.RBucket;
import org.redisson.api.RBucketAsync;
import org.redisson.api.RKeys;
import org.redisson.api.RLocalCachedMap;
import org.redisson.api.RMap;
import org.redisson.api.RMapAsync;
import org.redisson.api.RScript;
import org.redisson.api.RScript.Mode;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisClientConfig;
import org.redisson.client.RedisConnection;
import org.redisson.client.RedisException;
import org.redisson.client.codec.Codec;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.codec.KryoCodec;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisClient {

	private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Main client used by every method that doesn't name a database index; with the no-arg
	 * constructor it stays null until setRedissonClient is called.
	 */
	private RedissonClient redissonClient;
	
	private RedisScriptManager redisScriptManager = RedisScriptManager.scriptManager();
	
	/**
	 * One extra client per database index, created on first use by initOtherRedissonClient and
	 * never removed; a ConcurrentHashMap so concurrent first uses of an index create only one
	 * client.
	 */
	private Map<Integer,RedissonClient> otherRedissClientMap = new ConcurrentHashMap<>();
	
	/**
	 * Volatile so the double-checked initialisation in getRedisConnection publishes a fully opened
	 * connection to other threads.
	 */
	private volatile RedisConnection redisConnection;
	
	private RedisDistributLock redisDistributLock;
	
	/**
	 * Callers using this constructor must call setRedissonClient before any other method, since
	 * every operation dereferences redissonClient.
	 */
	public RedisClient(){}
	
	public RedisClient(RedissonClient redissonClient){
		this.redissonClient = redissonClient;
	}
	
	/**
	 * Uses EXISTS through a bucket handle; the codec plays no part in the answer, so this works
	 * for keys written with any codec.
	 */
	public boolean hasKey(String key){
		return redissonClient.getBucket(key,JsonJacksonCodec.INSTANCE).isExists();
	}
	
	/**
	 * Fetches all keys in one multi-get with the JSON codec, so only values written by the JSON
	 * put methods decode correctly here.
	 */
	public <T> Map<String,T> mutiGet(List<String> keys){
		Transaction trans = Cat.newTransaction("Redis", "mutiGet");
		try{
			Map<String,T> result = redissonClient.getBuckets(JsonJacksonCodec.INSTANCE).get(keys.toArray(new String[keys.size()]));
			trans.setSuccessStatus();
			return result;
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
		
	}
	
	public <T> Map<String,T> mutiGet(String... keys){
		return mutiGet(Lists.newArrayList(keys));
	}
	
	/**
	 * Double-checked locking on this: the unsynchronised read skips the lock once the connection
	 * exists, and the second check stops two threads from each opening a connection.
	 */
	public RedisConnection getRedisConnection(){
		if(this.redisConnection == null){
			synchronized(this){
				if(this.redisConnection == null){
					initRedisCommondConnection();
				}
			}
		}
		return this.redisConnection;
	}
	
	/**
	 * Timeout is taken in seconds; a null timeout writes the value with no expiry.
	 */
	public <T> void putCache(String key,T t,Long timeOut){
		putCache(key,t,timeOut,TimeUnit.SECONDS,JsonJacksonCodec.INSTANCE);
	}
	
	public <T> void putCache(String key,T t,Long timeOut,TimeUnit unit){
		putCache(key,t,timeOut,unit,JsonJacksonCodec.INSTANCE);
	}
	
	public <T> void putCache(String key,T t){
		putCache(key,t,null,null,JsonJacksonCodec.INSTANCE);
	}
	
	/**
	 * Strings, integers and longs are stored as plain text with the string codec, so they can be
	 * read back only by getStringCache, getIntegerCache or getLongCache.
	 */
	public void putStringCache(String key,String value){
		putCache(key,value,null,null,StringCodec.INSTANCE);
	}
	
	public void putIntegerCache(String key,Integer value){
		putCache(key,value,null,null,StringCodec.INSTANCE);
	}
	
	public void putLongCache(String key,Long value){
		putCache(key,value,null,null,StringCodec.INSTANCE);
	}
	
	/**
	 * Kryo stores a binary form that only getByteCache, which also uses Kryo, can read back.
	 */
	public <T> void putByteCache(String key,T t){
		putCache(key,t,null,null,new KryoCodec());
	}
	
	public <T> void putByteCache(String key,T t,Long timeout,TimeUnit unit){
		putCache(key,t,timeout,unit,new KryoCodec());
	}
	
	public <T> void putCommCache(String key,T t){
		putCommCache(key,t,null,null);
	}
	
	/**
	 * Writes to database 0 through its own client rather than the main one; the client is created
	 * on the first call.
	 */
	public <T> void putCommCache(String key,T t,Long timeout,TimeUnit unit){
		if(otherRedissClientMap.get(0) == null){
			initOtherRedissonClient(0);
		}
		Transaction trans = Cat.newTransaction("Redis", "set");
		Cat.logEvent("RedisKey", key);
		try{
			RBucket<T> bucket = otherRedissClientMap.get(0).getBucket(key,JsonJacksonCodec.INSTANCE);
			if(timeout == null){
				bucket.set(t);
			}else{
				bucket.set(t, timeout, unit);
			}
			trans.setSuccessStatus();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	/**
	 * Same as putCommCache but for any database index; each new index opens another full Redisson
	 * client from a copy of the main configuration.
	 */
	public <T> void putCacheWithDbIndex(Integer dbIndex,String key,T t,Long timeout,TimeUnit unit){
		if(otherRedissClientMap.get(dbIndex) == null){
			initOtherRedissonClient(dbIndex);
		}
		Transaction trans = Cat.newTransaction("Redis", "set");
		Cat.logEvent("RedisKey", key);
		try{
			RBucket<T> bucket = otherRedissClientMap.get(dbIndex).getBucket(key,JsonJacksonCodec.INSTANCE);
			if(timeout == null){
				bucket.set(t);
			}else{
				bucket.set(t, timeout, unit);
			}
			trans.setSuccessStatus();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	/**
	 * Sets one field of a hash in the chosen database with HSET semantics through fastPut, which
	 * skips returning the old value.
	 */
	public <T> void putHashCacheWithDbIndex(Integer dbIndex,String key,String hashKey, T t){
		if(otherRedissClientMap.get(dbIndex) == null){
			initOtherRedissonClient(dbIndex);
		}
		Transaction trans = Cat.newTransaction("Redis", "hset");
		Cat.logEvent("RedisKey", key);
		try{
			RMap<String,T> rmap = otherRedissClientMap.get(dbIndex).getMap(key,JsonJacksonCodec.INSTANCE);
			rmap.fastPut(hashKey, t);
			trans.setSuccessStatus();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	/**
	 * Shared by all main-client put overloads; unit is consulted only when timeOut is non-null.
	 */
	private <T> void putCache(String key,T t,Long timeOut,TimeUnit unit,Codec codec){
		Transaction trans = Cat.newTransaction("Redis", "set");
		Cat.logEvent("RedisKey", key);
		try{
			RBucket<T> bucket = redissonClient.getBucket(key,codec);
			if(timeOut == null){
				bucket.set(t);
			}else{
				bucket.set(t, timeOut, unit);
			}
			trans.setSuccessStatus();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}	
	
	public <T> void putCacheAsyn(String key,T t){
		putCacheAsyn(key,t,null,null);
	}
	
	/**
	 * setAsync is not awaited, so the success status only means the command was dispatched;
	 * server-side failures are not seen here.
	 */
	public <T> void putCacheAsyn(String key,T t,Long timeOut,TimeUnit unit){
		Transaction trans = Cat.newTransaction("Redis", "set");
		Cat.logEvent("RedisKey", key);
		try{
			RBucket<T> bucket = redissonClient.getBucket(key,JsonJacksonCodec.INSTANCE);
			if(timeOut == null){
				bucket.setAsync(t);
			}else{
				bucket.setAsync(t, timeOut, unit);
			}
			trans.setSuccessStatus();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	/**
	 * Queues one SET per entry in a batch and sends them together on execute; nothing reaches the
	 * server before execute. liveTimeSec is unboxed for each entry, so it must be non-null, and
	 * every entry gets the same lifetime.
	 */
	public <T> void putAllCache(Map<String,T> map,Long liveTimeSec){
		try{
			RBatch batch = redissonClient.createBatch();
			RBucketAsync<T> bucketAsync = null;
			for(Entry<String,T> entry:map.entrySet()){
				bucketAsync = batch.getBucket(entry.getKey(),JsonJacksonCodec.INSTANCE);
				bucketAsync.setAsync(entry.getValue(),liveTimeSec,TimeUnit.SECONDS);
			}
			batch.execute();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			throw new RuntimeException("redis操作出现异常",th);
		}
	}
	
	/**
	 * Unlike the map variants, each item carries its own lifetime; a null liveTimeSec stores that
	 * item with no expiry.
	 */
	public <T> void putAllCache(List<RedisKVInstance<T>> list){
		try{
			RBatch batch = redissonClient.createBatch();
			RBucketAsync<T> bucketAsync = null;
			for(RedisKVInstance<T> item:list){
				bucketAsync = batch.getBucket(item.getKey(),JsonJacksonCodec.INSTANCE);
				if(item.getLiveTimeSec() != null){
					bucketAsync.setAsync(item.getValue(),item.getLiveTimeSec(),TimeUnit.SECONDS);	
				}else{
					bucketAsync.setAsync(item.getValue());
				}
			}
			batch.execute();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			throw new RuntimeException("redis操作出现异常",th);
		}
	}
	
	/**
	 * Batched writes with no expiry; an empty map sends an empty batch.
	 */
	public <T> void putAllCache(Map<String,T> map){
		try{
			RBatch batch = redissonClient.createBatch();
			RBucketAsync<T> bucketAsync = null;
			for(Entry<String,T> entry:map.entrySet()){
				bucketAsync = batch.getBucket(entry.getKey(),JsonJacksonCodec.INSTANCE);
				bucketAsync.setAsync(entry.getValue());
			}
			batch.execute();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			throw new RuntimeException("redis操作出现异常",th);
		}
	}
	
	/**
	 * Batched plain-text writes readable by getStringCache; liveTimeSec is unboxed per entry and
	 * so must be non-null.
	 */
	public void putAllStringCache(Map<String,String> map,Long liveTimeSec){
		try{
			RBatch batch = redissonClient.createBatch();
			RBucketAsync<String> bucketAsync = null;
			for(Entry<String,String> entry:map.entrySet()){
				bucketAsync = batch.getBucket(entry.getKey(),new StringCodec());
				bucketAsync.setAsync(entry.getValue(),liveTimeSec,TimeUnit.SECONDS);
			}
			batch.execute();	
		}catch(Throwable th){
			log.error("redis操作异常",th);
			throw new RuntimeException("redis操作出现异常",th);
		}
	}
	
	public void putAllStringCache(Map<String,String> map){
		try{
			RBatch batch = redissonClient.createBatch();
			RBucketAsync<String> bucketAsync = null;
			for(Entry<String,String> entry:map.entrySet()){
				bucketAsync = batch.getBucket(entry.getKey(),new StringCodec());
				bucketAsync.setAsync(entry.getValue());
			}
			batch.execute();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			throw new RuntimeException("redis操作出现异常",th);
		}
	}	
	
	public <T> T getCache(String key){
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try{
			RBucket<T> rBucket = redissonClient.getBucket(key,JsonJacksonCodec.INSTANCE);
			T t = rBucket.get();
			trans.setSuccessStatus();
			return t;
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	/**
	 * Reads the raw stored string and parses it with fastjson rather than the Jackson codec, so
	 * the stored value must be JSON text that maps onto clazz.
	 */
	public <T> T getCache(String key,Class<T> clazz){
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try{
			RBucket<String> rBucket = redissonClient.getBucket(key,StringCodec.INSTANCE);
			String json = rBucket.get();
			trans.setSuccessStatus();
			return JSON.parseObject(json,clazz);
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	public <T> T getSimpleJsonCache(String key){
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try{
			RBucket<String> bucket = redissonClient.getBucket(key,new StringCodec());
			String str = bucket.get();
			T t = JSONObject.parseObject(str, new TypeReference<T>(){});
			trans.setSuccessStatus();
			return t;
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	public String getStringCache(String key){
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try{
			RBucket<String> rBucket = redissonClient.getBucket(key,new StringCodec());
			String result = rBucket.get();
			trans.setSuccessStatus();
			return result;
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	/**
	 * A missing key yields a null string, which parseInt rejects, so the caller receives a
	 * RuntimeException instead of null; the same holds for getLongCache.
	 */
	public Integer getIntegerCache(String key){
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try{
			RBucket<String> rBucket = redissonClient.getBucket(key,new StringCodec());
			String result = rBucket.get();
			trans.setSuccessStatus();
			return Integer.parseInt(result);
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	public Long getLongCache(String key){
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try{
			RBucket<String> rBucket = redissonClient.getBucket(key,new StringCodec());
			String result = rBucket.get();
			trans.setSuccessStatus();
			return Long.parseLong(result);
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	public <T> T getByteCache(String key){
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try{
			RBucket<T> rBucket = redissonClient.getBucket(key,new KryoCodec());
			T result = rBucket.get();
			trans.setSuccessStatus();
			return result;
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	/**
	 * Reads from the database 0 client, creating it on first use, with the JSON codec that
	 * putCommCache writes with.
	 */
	public <T> T getCommCache(String key){
		if(otherRedissClientMap.get(0) == null){
			initOtherRedissonClient(0);
		}
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try{
			T t = otherRedissClientMap.get(0).<T>getBucket(key,JsonJacksonCodec.INSTANCE).get();
			trans.setSuccessStatus();
			return t;
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	public <T> T getCacheWithDbIndex(Integer dbIndex,String key){
		if(otherRedissClientMap.get(dbIndex) == null){
			initOtherRedissonClient(dbIndex);
		}
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try{
			T t = otherRedissClientMap.get(dbIndex).<T>getBucket(key,JsonJacksonCodec.INSTANCE).get();
			trans.setSuccessStatus();
			return t;
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	public <T> T getCache(String key,DataGetter<T> dataGetter){
		return getCache(key,dataGetter,null,null);
	}
	
	/**
	 * Read-through cache: a null read calls the getter and stores its result with the given
	 * lifetime. No lock is taken, so concurrent misses each call the getter and the last write
	 * wins; a stored value that is null is treated as absent every time.
	 */
	public <T> T getCache(String key,DataGetter<T> dataGetter,Long ttl,TimeUnit unit){
		T t = getCache(key);
		if(t == null){
			log.info("key[{}] is not exist,get data and put into redis",key);
			t = dataGetter.getData();
			putCache(key,t,ttl,unit);
		}
		return t;
	}
	
	/**
	 * Like the read-through getCache, but the getter's tuple decides whether its value is written
	 * back; the value is returned either way.
	 */
	public <T> T getCacheAndInput(String key,DataGetterAndInput<T> dataGetter,Long ttl,TimeUnit unit){
		T t = getCache(key);
		if(t == null){
			log.info("key[{}] is not exist,get data and put into redis",key);
			DataTuple<T> tuple = dataGetter.getData();
			if(tuple.isPutCache()){
				putCache(key,tuple.getValue(),ttl,unit);
			}
			return tuple.getValue();
		}else{
			return t;
		}
	}
	
	/**
	 * All fields go into one batch sent by execute, so the hash receives every field in a single
	 * round trip.
	 */
	public <T> void putAllHashCache(String key,Map<String,T> map){
		Transaction trans = Cat.newTransaction("Redis", "setHash");
		Cat.logEvent("RedisKey", key);
		try{
			RBatch batch = redissonClient.createBatch();
			RMapAsync<String,T> rMapAsync = batch.getMap(key,JsonJacksonCodec.INSTANCE);
			for(Entry<String,T> entry:map.entrySet()){
				rMapAsync.fastPutAsync(entry.getKey(), entry.getValue());
			}
			batch.execute();
			trans.setSuccessStatus();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	/**
	 * The expiry is queued after the field writes in the same batch and applies to the whole hash
	 * key, not to single fields; liveTimeSec is unboxed, so it must be non-null.
	 */
	public <T> void putAllHashCache(String key,Map<String,T> map,Long liveTimeSec){
		Transaction trans = Cat.newTransaction("Redis", "setHash");
		Cat.logEvent("RedisKey", key);
		try{
			RBatch batch = redissonClient.createBatch();
			RMapAsync<String,T> rmapAsync = batch.getMap(key,JsonJacksonCodec.INSTANCE);
			for(Entry<String,T> entry:map.entrySet()){
				rmapAsync.fastPutAsync(entry.getKey(), entry.getValue());
			}
			rmapAsync.expireAsync(liveTimeSec, TimeUnit.SECONDS);
			batch.execute();
			trans.setSuccessStatus();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	public <T> void putHashCache(String key,String hashKey, T t){
		Transaction trans = Cat.newTransaction("Redis", "setHash");
		Cat.logEvent("RedisKey", key);
		try{
			RMap<String,T> rmap = redissonClient.getMap(key,JsonJacksonCodec.INSTANCE);
			rmap.fastPut(hashKey, t);
			trans.setSuccessStatus();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	/**
	 * Removes a single field; the raw map type lets the key object pass without a cast.
	 */
	public void deleteHashCache(String key,String hashKey){
		Transaction trans = Cat.newTransaction("Redis", "deleteHash");
		Cat.logEvent("RedisKey", key);
		try{
			RMap rmap = redissonClient.getMap(key,JsonJacksonCodec.INSTANCE);
			rmap.remove(hashKey);
			trans.setSuccessStatus();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	public <T> T getHashCache(String key,String hashKey){
		Transaction trans = Cat.newTransaction("Redis", "getHash");
		Cat.logEvent("RedisKey", key);
		try{
			T t = redissonClient.<String,T>getMap(key,JsonJacksonCodec.INSTANCE).get(hashKey);
			trans.setSuccessStatus();
			return t;
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	/**
	 * Uses the client's default codec, which does not matter here because the field count does not
	 * decode any values.
	 */
	public Integer getHashLength(String key){
		Transaction trans = Cat.newTransaction("Redis", "getHashLength");
		Cat.logEvent("RedisKey", key);
		try{
			Integer result = redissonClient.getMap(key).size();
			trans.setSuccessStatus();
			return result;
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	/**
	 * Loads every field and value of the hash in one call, decoding values with the JSON codec.
	 */
	public <T> Map<String,T> getHashCache(String key){
		Transaction trans = Cat.newTransaction("Redis", "getHash");
		Cat.logEvent("RedisKey", key);
		try{
			RMap<String,T> rmap = redissonClient.getMap(key,JsonJacksonCodec.INSTANCE);
			Map<String,T> map = rmap.readAllMap();
			trans.setSuccessStatus();
			return map;
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	/**
	 * Settings for the maps used by mutiHashGet: up to 1000 entries per map with LFU eviction,
	 * entries dropped after 60 seconds or 60 idle seconds, the local copy cleared on reconnect,
	 * and other instances' copies invalidated when an entry changes.
	 */
	private final LocalCachedMapOptions options = LocalCachedMapOptions.defaults()
			.evictionPolicy(EvictionPolicy.LFU)
			.cacheSize(1000)
			.reconnectionStrategy(ReconnectionStrategy.CLEAR)
			.syncStrategy(SyncStrategy.INVALIDATE)
			.timeToLive(60,TimeUnit.SECONDS)
			.maxIdle(60, TimeUnit.SECONDS);
	
	/**
	 * One local-cached map per hash key, kept for the life of this object, so the map grows by one
	 * entry for each distinct key passed to mutiHashGet.
	 */
	private Map<String,RLocalCachedMap> localCachedMaps = new ConcurrentHashMap<>();
	
	/**
	 * Results follow the order of hashKeyList, with null for each field that is absent; repeated
	 * reads within 60 seconds can be served from the local copy without a server call.
	 */
	public <T> List<T> mutiHashGet(String key ,List<String> hashKeyList){
		Transaction trans = Cat.newTransaction("Redis", "mutiGetHash");
		Cat.logEvent("RedisKey", key);
		try{
			// computeIfAbsent creates the local-cached map once per key and reuses it, so its
			// local entries survive between calls.
			RLocalCachedMap<String, T> localCachedMap = localCachedMaps.computeIfAbsent(key, k -> redissonClient.getLocalCachedMap(k, JsonJacksonCodec.INSTANCE,options));
			
			List<T> result = new ArrayList<>();
			for(String hashKey:hashKeyList){
				result.add(localCachedMap.get(hashKey));
			}
			
			trans.setSuccessStatus();
			return result;
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常",th);
		}finally{
			trans.complete();
		}
	}
	
	/**
	 * The atomic long uses its own numeric encoding; a missing key counts as 0, so the first incr
	 * returns 1.
	 */
	public long incr(String key){
		try{
			RAtomicLong atomicLong = redissonClient.getAtomicLong(key);
			return atomicLong.incrementAndGet();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			throw new RuntimeException("redis操作出现异常",th);
		}
		
	}
	
	public long incr(String key, int step){
		try{
			RAtomicLong atomicLong = redissonClient.getAtomicLong(key);
			return atomicLong.addAndGet(step);
		}catch(Throwable th){
			log.error("redis操作异常",th);
			throw new RuntimeException("redis操作出现异常",th);
		}
	}
	
	public long decr(String key){
		try{
			RAtomicLong atomicLong = redissonClient.getAtomicLong(key);
			return atomicLong.decrementAndGet();
		}catch(Throwable th){
			log.error("redis操作异常",th);
			throw new RuntimeException("redis操作出现异常",th);
		}
	}

	/**
	 * Decrements by adding the negated step, e.g. a counter at 10 with step 3 returns 7.
	 */
	public long decr(String key, int step){
		try{
			RAtomicLong atomicLong = redissonClient.getAtomicLong(key);
			return atomicLong.addAndGet(-step);
		}catch(Throwable th){
			log.error("redis操作异常",th);
			throw new RuntimeException("redis操作出现异常",th);
		}
	}
	
	/**
	 * EXPIRE acts on the key whatever its type, so this also works on hashes and counters; the
	 * bucket only supplies the handle.
	 */
	public void expire(String key,long timeToLive){
		try{
			RBucket bucket = redissonClient.getBucket(key);
			bucket.expire(timeToLive, TimeUnit.SECONDS);
		}catch(Throwable th){
			log.error("redis操作异常",th);
			throw new RuntimeException("redis操作出现异常",th);
		}
	}
	
	/**
	 * Sets an absolute expiry time rather than a lifetime in seconds.
	 */
	public void expire(String key,Date date){
		try{
			RBucket bucket = redissonClient.getBucket(key);
			bucket.expireAt(date);
		}catch(Throwable th){
			log.error("redis操作异常",th);
			throw new RuntimeException("redis操作出现异常",th);
		}
	}
	
	/**
	 * One key, value and optional lifetime for the list form of putAllCache; a null liveTimeSec
	 * means no expiry.
	 */
	static public class RedisKVInstance<T>{
		
		public RedisKVInstance(String key,T value){
			this.key = key;
			this.value = value;
		}
		
		public RedisKVInstance(String key,T value,Long liveTimeSec){
			this.key = key;
			this.value = value;
			this.liveTimeSec = liveTimeSec;
		}
		
		private String key;
		private T value;
		private Long liveTimeSec;
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public T getValue() {
			return value;
		}
		public void setValue(T value) {
			this.value = value;
		}
		public Long getLiveTimeSec() {
			return liveTimeSec;
		}
		public void setLiveTimeSec(Long liveTimeSec) {
			this.liveTimeSec = liveTimeSec;
		}
	}
	
	public <T> RLocalCachedMap<String,T> getLocalCacheMap(String key,Integer cacheSize,Long timeToLiveSec){
		return getLocalCacheMap(key,cacheSize,timeToLiveSec,false);
	}
	
	/**
	 * Each call builds new options and returns a separate map instance that is not stored in
	 * localCachedMaps; syncOnChange chooses invalidating other instances on change over no
	 * syncing. The map uses the client's default codec, not the JSON codec.
	 */
	public <T> RLocalCachedMap<String,T> getLocalCacheMap(String key,Integer cacheSize,Long timeToLiveSec,boolean syncOnChange){
		LocalCachedMapOptions options = LocalCachedMapOptions.defaults()
				.evictionPolicy(EvictionPolicy.LFU)
				.cacheSize(cacheSize)
				.syncStrategy(syncOnChange?SyncStrategy.INVALIDATE:SyncStrategy.NONE)
				.timeToLive(timeToLiveSec,TimeUnit.SECONDS)
				.maxIdle(0);
		return redissonClient.getLocalCachedMap(key, options);
	}
	
	/**
	 * Queue elements are stored as JSON, so producers and consumers must both use this method's
	 * codec.
	 */
	public <T> BlockingQueue<T> getReddisonQueue(String queueName){
		return redissonClient.getBlockingQueue(queueName, JsonJacksonCodec.INSTANCE);
	}
	
	/**
	 * DEL removes the key whatever its type; returns true only if a key existed.
	 */
	public boolean delCache(String key){
		return redissonClient.getBucket(key).delete();
	}
	
	/**
	 * Returns the number of deleted keys; a blank pattern returns 0 without contacting Redis.
	 */
	public long delCacheByPattern(String pattern){
		if(StringUtils.isBlank(pattern)){
			return 0;
		}
		
		// refuse patterns that are too broad
		if(pattern.equals("*") || pattern.length() <= 3){
			return 0;
		}
		
		RKeys rKeys = redissonClient.getKeys();
		return rKeys.deleteByPattern(pattern);
	}
	
	/**
	 * Deletes from database 0 through its own client, creating that client if needed.
	 */
	public boolean delCommCache(String key){
		if(otherRedissClientMap.get(0) == null){
			initOtherRedissonClient(0);
		}
		
		return otherRedissClientMap.get(0).getBucket(key).delete();
	}
	
	@SuppressWarnings("unchecked")
	public <T> T executeScript(String scriptStr){
		// Runs the script in read-only mode with no keys and casts the single returned value to
		// whatever type the caller assigns it to.
		return (T) redissonClient.getScript().eval(RScript.Mode.READ_ONLY, scriptStr,RScript.ReturnType.VALUE);
	}
	
	/**
	 * The script is loaded synchronously to get its SHA, then only the evaluation runs
	 * asynchronously, with an empty key list.
	 */
	public Future<Object> executeScriptAsync(String scriptStr){
		RScript s = redissonClient.getScript();
		String sha = s.scriptLoad(scriptStr);
		return s.evalShaAsync(RScript.Mode.READ_ONLY, sha, RScript.ReturnType.VALUE, Collections.emptyList());
	}
	
	/**
	 * count is the number of retries left after a NOSCRIPT error; returnType must be a Class or a
	 * TypeReference, matching the public overloads.
	 */
	private <T,V> T executeNamedScript(String name, Object returnType, Mode mode, int count, Object... args){
		// Arguments are serialised once for the log line, which is cut to 200 characters, and for
		// the Cat event.
		String argsJson = JSON.toJSONString(args);
		log.info("[Redis] start eval lua: [" + name + "] args: " + StringUtils.abbreviate(argsJson, 200));
		Transaction trans = Cat.newTransaction("Redis", "exec-lua " + name);
		Cat.logEvent("luaName", name);
		Cat.logEvent("luaArg", argsJson);
		RedisNamedScript namedScript = null;
		try {
			namedScript = redisScriptManager.getNamedScript(name);
			// An unknown script name returns null instead of failing.
			if (namedScript == null) return null;
			T ret=null;
			// Any other returnType leaves ret null, which is then returned as a success.
			if(returnType instanceof Class)
				ret = (T) namedScript.eval(redissonClient, (Class) returnType, mode, args);
			else if(returnType instanceof TypeReference)
				ret = (T) namedScript.eval(redissonClient, (TypeReference) returnType, mode, args);
			trans.setSuccessStatus();
			return ret;
		} catch(RedisException ex) {
			// script missing on the server: load it and retry a limited number of times
			if(ex.getMessage().indexOf("NOSCRIPT") > -1){
				// NOSCRIPT means the server has no cached copy, so the script is loaded before
				// retrying. With the public count of 2 there are at most three attempts: the call
				// with 0 left loads the script again and then rethrows.
				namedScript.load(redissonClient);
				if(count > 0){
					// Each retry opens its own Cat transaction; this call's transaction still
					// completes in the finally block.
					return executeNamedScript(name, returnType, mode, --count, args);
				}else{
					throw ex;
				}
			}else{
				log.error("redis操作异常", ex);
				Cat.logError(ex);
				trans.setStatus(ex);
				throw ex;
			}
		}catch(Throwable th){
			log.error("redis操作异常",th);
			Cat.logError(th);
			trans.setStatus(th);
			throw th;
		}finally{
			trans.complete();
		}
	}
	
	/**
	 * Read-write mode with two NOSCRIPT retries.
	 */
	public <T> T executeNamedScript(String name, Class<T> returnType, Object... args) {
		return executeNamedScript(name, returnType, Mode.READ_WRITE, 2, args);
	}
	
	public <T> T executeNamedScript(String name, TypeReference<T> returnType, Object... args) {
		return executeNamedScript(name, returnType, Mode.READ_WRITE, 2, args);
	}
	
	/**
	 * Read-only mode with two NOSCRIPT retries.
	 */
	public <T> T executeNamedScriptReadOnly(String name, Class<T> returnType, Object... args) {
		return executeNamedScript(name, returnType, Mode.READ_ONLY, 2, args);
	}
	
	public <T> T executeNamedScriptReadOnly(String name, TypeReference<T> returnType, Object... args) {
		return executeNamedScript(name, returnType, Mode.READ_ONLY, 2, args);
	}
	
	/**
	 * Opens a single plain connection, outside the Redisson pool, to the master node, reusing the
	 * password and database of the client's sentinel or single-server configuration. WATCH, MULTI
	 * and EXEC only work together because they all go through this one connection.
	 */
	public void initRedisCommondConnection(){
		// Host and port come from the current master node, so the connection targets whichever
		// node is master when it is opened.
		String address = getMasterAddress(redissonClient);
		Config clientConfig = redissonClient.getConfig();
		// Password and database come from the sentinel settings when the client uses sentinels,
		// otherwise from the single-server settings.
		String password = clientConfig.isSentinelConfig() ? clientConfig.useSentinelServers().getPassword() : clientConfig.useSingleServer().getPassword();
		int database = clientConfig.isSentinelConfig() ? clientConfig.useSentinelServers().getDatabase() : clientConfig.useSingleServer().getDatabase();
		RedisClientConfig config = new RedisClientConfig();
		
		config.setAddress(address).setPassword(password).setDatabase(database).setClientName("redisClient");
		
		org.redisson.client.RedisClient redisClient = org.redisson.client.RedisClient.create(config);
		// The connection is opened immediately and stored; nothing here closes or replaces it.
		this.redisConnection = redisClient.connect();
	}
	
	/**
	 * WATCH binds to this one connection, so the following putAllCacheInTx must use the same
	 * connection. Each method holds the lock only for its own call, so a watch followed by a
	 * transaction is one unit only if callers keep other threads off this client between the two
	 * calls.
	 */
	public synchronized void watch(String... keys){
		if(this.redisConnection == null){
			initRedisCommondConnection();
		}
		this.redisConnection.sync(StringCodec.INSTANCE, RedisCommands.WATCH, keys);
	}
	
	public synchronized void putAllCacheInTx(Map<String,?> map){
		if(this.redisConnection == null){
			initRedisCommondConnection();
		}
		
		// Between MULTI and EXEC the server only queues each SET, so all entries apply together or
		// not at all.
		this.redisConnection.sync(StringCodec.INSTANCE, RedisCommands.MULTI);
		try{
			for(Entry<String,?> entry : map.entrySet()){
				this.redisConnection.sync(StringCodec.INSTANCE, RedisCommands.SET, entry.getKey(),entry.getValue());
			}
		}catch(RuntimeException e){
			// A failed SET discards the transaction, so the shared connection can take the next MULTI.
			this.redisConnection.sync(StringCodec.INSTANCE, RedisCommands.DISCARD);
			throw e;
		}
		
		// EXEC returns an empty or null reply when a watched key changed and the server dropped
		// the transaction. An empty map also ends here with an empty reply and so throws.
		List result = this.redisConnection.sync(StringCodec.INSTANCE, RedisCommands.EXEC);
		if(CollectionUtils.isEmpty(result)){
			throw new RuntimeException("事务被中断");
		}
	}
	
	public String getMasterAddress(RedissonClient client){
		for(Node redisNode:redissonClient.getNodesGroup().getNodes()){
			if(redisNode.getType().equals(NodeType.MASTER)){
				return "redis://"+redisNode.getAddr().getHostName()+":"+redisNode.getAddr().getPort();
			}
		}
		return null;
	}
	
	/**
	 * Copies the main configuration and changes only the database number, so the new client reuses
	 * the same servers and credentials.
	 */
	private void initOtherRedissonClient(int dbIndex){
		Config oldConfig = this.redissonClient.getConfig();
		Config config = new Config(oldConfig);
		// Only sentinel and single-server setups are handled; any other mode falls into the
		// single-server branch.
		if(config.isSentinelConfig()){
			config.useSentinelServers().setDatabase(dbIndex);
		}else{
			config.useSingleServer().setDatabase(dbIndex);
		}
		// computeIfAbsent ensures only one client is created per index even if two threads both
		// saw null in the caller's check.
		otherRedissClientMap.computeIfAbsent(dbIndex, k -> Redisson.create(config));
	}

	public RedissonClient getRedissonClient() {
		return redissonClient;
	}

	/**
	 * Replacing the client leaves the per-database clients, the raw connection and the cached
	 * local maps tied to the previous configuration.
	 */
	public void setRedissonClient(RedissonClient redissonClient) {
		this.redissonClient = redissonClient;
	}
}
