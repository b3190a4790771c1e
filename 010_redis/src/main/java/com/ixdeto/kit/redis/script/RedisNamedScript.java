package com.ixdeto.kit.redis.script;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;

import org.redisson.api.RScript;
import org.redisson.api.RScript.Mode;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;

/**
 * A Lua script under a name; it runs by the SHA that load keeps, and its reply is read with fastjson.
 */
public class RedisNamedScript {

	private final String name;

	private final String script;

	private volatile String sha;

	public RedisNamedScript(String name, String script) {
		this.name = name;
		this.script = script;
	}

	public String getName() {
		return name;
	}

	public void load(RedissonClient client) {
		this.sha = client.getScript(StringCodec.INSTANCE).scriptLoad(script);
	}

	public <T> T eval(RedissonClient client, Class<T> returnType, Mode mode, Object... args) {
		return JSON.parseObject(evalSha(client, mode, args), returnType);
	}

	public <T> T eval(RedissonClient client, TypeReference<T> returnType, Mode mode, Object... args) {
		return JSON.parseObject(evalSha(client, mode, args), returnType);
	}

	/**
	 * Runs the script with no keys and args as ARGV; a reply that is not text is turned into JSON.
	 */
	private String evalSha(RedissonClient client, Mode mode, Object... args) {
		Object reply = client.getScript(StringCodec.INSTANCE).evalSha(mode, sha, RScript.ReturnType.VALUE, Collections.emptyList(), args);
		return reply instanceof String ? (String) reply : JSON.toJSONString(reply);
	}
}
