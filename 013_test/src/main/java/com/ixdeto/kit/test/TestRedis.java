/*
 * Once the context has started, reads one fixed Redis key as an Integer through the injected
 * client and prints it.
 */
package com.ixdeto.kit.test;

import com.ixdeto.kit.redis.util.RedisClient;

import javax.annotation.Resource;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class TestRedis implements CommandLineRunner {
	
	@Resource
	private RedisClient redisClient;
	
	@Override
    public void run(String... args) throws Exception {
		// If the client returns null, println prints null.
		Integer c = redisClient.getIntegerCache("stock:WH020600010102:16036029:occupy");
		System.out.println(c);
	}
	
}
