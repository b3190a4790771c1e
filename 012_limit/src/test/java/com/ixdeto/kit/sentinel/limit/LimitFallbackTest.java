/*
 * Runs Greeter and Other through real Dubbo calls over loopback, with a Sentinel flow rule of one
 * call per second on every method. It checks what a blocked call returns: the fallback bean's
 * answer, the provider's answer when the method doesn't enable the fallback, or a FlowException
 * when the interface has no fallback bean. Each test uses its own method, so their counts don't
 * mix.
 */
package com.ixdeto.kit.sentinel.limit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.csp.sentinel.util.MethodUtil;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.rpc.service.EchoService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;

@SpringBootTest(classes = LimitFallbackTest.App.class)
class LimitFallbackTest {

	public interface Greeter {
		String greet(String name);
		String echo(String name);
	}

	public interface Other {
		String greet(String name);
	}

	public static class Provider implements Greeter, Other {
		public String greet(String name) { return "provider " + name; }
		public String echo(String name) { return "provider " + name; }
	}

	/**
	 * Its only interface is Greeter, so Other gets no fallback bean; greet alone enables the
	 * fallback, and the tests expect a blocked echo to reach the provider.
	 */
	public static class GreeterFallback implements Greeter {
		@LimitFallbackEnable
		public String greet(String name) { return "fallback " + name; }
		public String echo(String name) { return "fallback " + name; }
	}

	@SpringBootConfiguration
	@EnableAutoConfiguration
	@Import(GreeterFallback.class)
	static class App {
	}

	static Greeter greeter;
	static Other other;

	@BeforeAll
	static void setUp() throws Exception {
		// Dubbo 2.6 has no setting for it: take loopback as this host, so calls stay on 127.0.0.1
		Field localAddress = NetUtils.class.getDeclaredField("LOCAL_ADDRESS");
		localAddress.setAccessible(true);
		localAddress.set(null, InetAddress.getLoopbackAddress());
		greeter = refer(Greeter.class);
		other = refer(Other.class);
		((EchoService) greeter).$echo("warm-up");
		List<FlowRule> rules = new ArrayList<>();
		for (Class<?> type : new Class<?>[] {Greeter.class, Other.class}) {
			for (Method method : type.getMethods()) {
				// resolveMethodName gives the resource name Sentinel's Dubbo adapter uses for the
				// method; count 1 under the default QPS grade lets one call per second through.
				rules.add(new FlowRule(MethodUtil.resolveMethodName(method)).setCount(1));
			}
		}
		FlowRuleManager.loadRules(rules);
	}

	static <T> T refer(Class<T> type) {
		ApplicationConfig application = new ApplicationConfig("limit-test");
		application.setQosEnable(false);
		// Port -1 leaves the choice of port to Dubbo; the real port is read back from the exported
		// URL below.
		ProtocolConfig protocol = new ProtocolConfig("dubbo", -1);
		ServiceConfig<T> service = new ServiceConfig<>();
		service.setApplication(application);
		service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
		service.setProtocol(protocol);
		service.setInterface(type);
		service.setRef(type.cast(new Provider()));
		// Drops Sentinel's provider filter, so only the consumer side checks the rules and a
		// blocked echo passed on to the provider isn't blocked a second time there.
		service.setFilter("-sentinel.dubbo.provider.filter");
		service.export();
		ReferenceConfig<T> reference = new ReferenceConfig<>();
		reference.setApplication(application);
		reference.setInterface(type);
		reference.setTimeout(10000);
		reference.setUrl("dubbo://127.0.0.1:" + service.getExportedUrls().get(0).getPort());
		return reference.get();
	}

	@Test
	void blockedCallGetsFallbackAnswer() {
		assertEquals("provider a", greeter.greet("a"));
		assertEquals("fallback b", greeter.greet("b"));
		assertEquals("fallback c", greeter.greet("c"));
	}

	@Test
	void blockedCallWithoutEnableGoesToProvider() {
		assertEquals("provider a", greeter.echo("a"));
		assertEquals("provider b", greeter.echo("b"));
	}

	@Test
	void blockedCallWithoutFallbackBeanGetsBlockException() {
		assertEquals("provider a", other.greet("a"));
		// Other has no fallback bean, so its blocked second call reaches the caller as Sentinel's
		// FlowException.
		assertThrows(FlowException.class, () -> other.greet("b"));
	}

}
