package com.ixdeto.kit.redis.script;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one registry of named Lua scripts, filled by RedisScriptScanner.
 */
public class RedisScriptManager {

	private static final RedisScriptManager INSTANCE = new RedisScriptManager();

	private final Map<String, RedisNamedScript> namedScripts = new ConcurrentHashMap<>();

	private RedisScriptManager() {
	}

	public static RedisScriptManager scriptManager() {
		return INSTANCE;
	}

	public void register(RedisNamedScript namedScript) {
		namedScripts.put(namedScript.getName(), namedScript);
	}

	/**
	 * The script registered under name, or null.
	 */
	public RedisNamedScript getNamedScript(String name) {
		return namedScripts.get(name);
	}
}
