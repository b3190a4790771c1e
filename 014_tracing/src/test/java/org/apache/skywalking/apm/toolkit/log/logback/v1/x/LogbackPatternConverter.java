package org.apache.skywalking.apm.toolkit.log.logback.v1.x;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Test stand-in for the toolkit's converter, which the SkyWalking agent makes return "TID:" + the
 * trace id. On the test classpath it comes before the toolkit's class and returns what a test
 * sets; the default is the toolkit's answer without an agent.
 */
public class LogbackPatternConverter extends ClassicConverter {
	public static String tid = "TID: N/A";

	@Override
	public String convert(ILoggingEvent event) {
		return tid;
	}
}
