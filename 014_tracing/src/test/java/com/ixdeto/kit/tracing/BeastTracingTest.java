/*
 * Checks two things. Starting a Spring application sets the tracing service name from the app.id
 * and env system properties. The %tid column of BeastTraceIdPatternLogbackLayout renders what
 * LogbackPatternConverter returns.
 */
package com.ixdeto.kit.tracing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;

import org.apache.skywalking.apm.agent.core.conf.Config;
import org.apache.skywalking.apm.toolkit.log.logback.v1.x.LogbackPatternConverter;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Configuration;

class BeastTracingTest {

	@Configuration
	static class App {
	}

	@Test
	void initializerNamesTheServiceByAppIdAndEnv() {
		System.setProperty("app.id", "kit-tracing");
		assertEquals("kit-tracing[dev]", start("dev"));
		// Under env pro the service name carries no env suffix.
		assertEquals("kit-tracing", start("pro"));
	}

	private String start(String env) {
		System.setProperty("env", env);
		new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run().close();
		// The name in the agent's Config must equal the skywalking.agent.service_name system
		// property.
		assertEquals(Config.Agent.SERVICE_NAME, System.getProperty("skywalking.agent.service_name"));
		return Config.Agent.SERVICE_NAME;
	}

	@Test
	void tidColumnIsEmptyWithoutAnAgent() {
		// With the converter's default answer the column is empty, leaving only the pattern's
		// brackets.
		assertEquals("[] hello", layout());
	}

	@Test
	void tidColumnShowsTheAgentsIdInHex() {
		LogbackPatternConverter.tid = "TID:123.4567.89012";
		try {
			// Each dot-separated number of the id is expected in hex (123 → 7b, 4567 → 11d7, 89012
			// → 15bb4), in brackets inside the pattern's own.
			assertEquals("[[TID:7b.11d7.15bb4]] hello", layout());
		} finally {
			// tid is static, so it is reset for the other tests.
			LogbackPatternConverter.tid = "TID: N/A";
		}
	}

	private String layout() {
		LoggerContext context = new LoggerContext();
		BeastTraceIdPatternLogbackLayout layout = new BeastTraceIdPatternLogbackLayout();
		layout.setContext(context);
		layout.setPattern("[%tid] %msg");
		layout.start();
		return layout.doLayout(new LoggingEvent("x", context.getLogger("t"), Level.INFO, "hello", null, null));
	}
}
