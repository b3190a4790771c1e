/*
 * Checks that a code template held as an Apollo property can be rendered through the generator
 * singleton, lands in the target file, and follows a later change of that property.
 */
package com.ixdeto.kit.codetemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ctrip.framework.apollo.mockserver.EmbeddedApollo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class CodeGeneratorTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    static class Apollo extends EmbeddedApollo {
        void start() throws Throwable {
            before();
        }
    }

    static final Apollo APOLLO = new Apollo();

    /**
     * Runs before the Spring context of the first test is built, so the context finds the config
     * server already up.
     */
    @BeforeAll
    static void start() throws Throwable {
        APOLLO.start();
    }

    @Test
    void templateFromPropertyRendersAndFollowsChanges() throws Exception {
        // Taken from the singleton rather than from Spring.
        CodeGenerator generator = com.ixdeto.kit.codetemplate.utils.CodeGenerator.getInstance();
        Map<String, Object> dataModel = Collections.singletonMap("name", "kit");
        Path target = Path.of("target", "Hello.txt");
        assertEquals("Hello kit!", generator.generate("code.template.hello", target.toString(), dataModel));
        assertEquals("Hello kit!", Files.readString(target));

        // Only the property changes; no template is added by hand, so the new text must reach the
        // generator on its own.
        APOLLO.addOrModifyProperty("application", "code.template.hello", "Bye ${name}");
        String code = null;
        // The change reaches the client asynchronously, so this polls up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !"Bye kit".equals(code); i++) {
            Thread.sleep(50);
            code = generator.generate("code.template.hello", target.toString(), dataModel);
        }
        assertEquals("Bye kit", code);
    }
}
