/*
 * On bean initialization, resolves the location pattern, reads each matching resource as UTF-8,
 * names it by its file name with a trailing ".lua" removed, loads it into Redis to get its SHA,
 * and registers it in the shared RedisScriptManager. A failed load stops the loop with the
 * exception, so later files are neither loaded nor registered.
 */
package com.ixdeto.kit.redis.script;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.StreamUtils;

/**
 * Registers each Lua script at the location pattern under its file name without ".lua", and loads it into Redis.
 */
public class RedisScriptScanner implements InitializingBean {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	private final RedissonClient redissonClient;

	private final String locationPattern;

	public RedisScriptScanner(RedissonClient redissonClient, String locationPattern) {
		this.redissonClient = redissonClient;
		this.locationPattern = locationPattern;
	}

	@Override
	public void afterPropertiesSet() throws IOException {
		for(Resource resource : new PathMatchingResourcePatternResolver().getResources(locationPattern)){
			// Only a final ".lua" is cut: "pair.lua" becomes "pair", "a.lua.lua" becomes "a.lua".
			String name = resource.getFilename().replaceAll("\\.lua$", "");
			String script;
			try(InputStream in = resource.getInputStream()){
				script = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
			}
			RedisNamedScript namedScript = new RedisNamedScript(name, script);
			namedScript.load(redissonClient);
			// A later file with the same name replaces the earlier one.
			RedisScriptManager.scriptManager().register(namedScript);
			log.info("[Redis] lua script loaded: [" + name + "]");
		}
	}
}
