/*
 * Boots Spring with @EnableDubbo, lets the scan export EchoProvider, and calls it through a
 * @DubboReference over a real dubbo TCP connection on a free port.
 */
package com.ixdeto.kit.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * registry N/A runs without a registry, so the reference needs the direct URL below;
 * qos-enable=false opens no QoS port.
 */
@SpringBootTest(classes = EnableDubboTest.App.class, properties = {"dubbo.application.name=kit-dubbo-test",
        "dubbo.application.qos-enable=false", "dubbo.registry.address=N/A",
        "dubbo.scan.base-packages=com.ixdeto.kit.dubbo"})
class EnableDubboTest {

    // injvm=false forces the network path instead of the in-JVM shortcut to the local export.
    @DubboReference(url = "dubbo://127.0.0.1:${dubbo.protocol.port}", injvm = false)
    private Echo echo;

    @DynamicPropertySource
    static void freePort(DynamicPropertyRegistry registry) throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            registry.add("dubbo.protocol.port", () -> port);
        }
    }

    @Test
    void referenceCallsTheExportedProvider() {
        assertEquals("echo: hi", echo.echo("hi"));
    }

    public interface Echo {
        String echo(String text);
    }

    // Exported because it sits under dubbo.scan.base-packages given in the test properties.
    @DubboService
    public static class EchoProvider implements Echo {
        @Override
        public String echo(String text) {
            return "echo: " + text;
        }
    }

    // EnableDubbo is not imported, so it is the annotation from this same package.
    @Configuration
    @EnableDubbo
    static class App {
    }
}
