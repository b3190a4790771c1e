/*
 * Starts an embedded Apollo server, plus an embedded Kafka broker on port 9092 with topic dm_1,
 * around the Spring Boot app. It then checks the app's captured console output.
 */
package com.ixdeto.kit.test;

import static org.assertj.core.api.Assertions.assertThat;

import com.ctrip.framework.apollo.mockserver.EmbeddedApollo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.kafka.test.context.EmbeddedKafka;

@SpringBootTest
@EmbeddedKafka(topics = "dm_1", ports = 9092)
@ExtendWith(OutputCaptureExtension.class)
class BeastKitTestSpringbootApplicationTest {

	/**
	 * EmbeddedApollo is a JUnit 4 rule; this subclass exposes its protected before() so JUnit 5
	 * can start it.
	 */
	static class Apollo extends EmbeddedApollo {
		void start() throws Throwable {
			before();
		}
	}

	@BeforeAll
	static void startApollo() throws Throwable {
		new Apollo().start();
	}

	@Test
	void runnersPrintAndBothHandlersGetTheMessage(CapturedOutput output) throws InterruptedException {
		String line = "------------this is msg for testA---------------";
		// split with limit -1 gives one more part than there are matches, so fewer than 3 parts
		// means the line appeared fewer than twice; it waits at most 100 × 100 ms.
		for (int i = 0; i < 100 && output.getOut().split(line, -1).length < 3; i++) {
			Thread.sleep(100);
		}
		// Three parts means exactly two copies of the line.
		assertThat(output.getOut().split(line, -1)).hasSize(3);
		assertThat(output.getOut()).contains("value of prop.test1", "value of prop.test2").containsPattern("(?m)^16$");
	}
}
