/*
 * Boots a Spring context against an embedded Apollo mock, started in @BeforeAll so it runs before
 * the context loads, and checks the prop kit end to end. App is both the configuration and a bean
 * carrying a bound int field, a change callback for prop.flag and a prefix processor for "tpl.";
 * the tests change props on the mock and poll until the bean sees them. Bad and NoArg are separate
 * configurations whose callback signatures must make startup fail.
 */
package com.ixdeto.kit.prop;

import static org.assertj.core.api.Assertions.*;

import com.ctrip.framework.apollo.mockserver.EmbeddedApollo;
import com.ixdeto.kit.prop.annotation.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = PropTest.App.class)
class PropTest {
    /**
     * Subclass exposing the protected before() so the server can be started from a static method.
     */
    static class Apollo extends EmbeddedApollo {
        void start() throws Throwable { before(); }
    }
    static final Apollo APOLLO = new Apollo();

    @SpringBootConfiguration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    static class App extends PropPatternProcessor {
        @DynamicPropValue("prop.num") int num;
        /**
         * Synchronized list, since callbacks arrive on Apollo's thread while the test polls.
         */
        final List<PropChange> changes = Collections.synchronizedList(new ArrayList<>());
        /**
         * Plain map guarded by the bean's own lock, through the synchronized process and the
         * test's synchronized block.
         */
        final Map<String, Object> seen = new HashMap<>();
        App() { setPrefix("tpl."); }
        @PropOnChange("prop.flag") void onFlag(PropChange c) { changes.add(c); }
        public synchronized void process(String name, Object value) { seen.put(name, value); }
    }

    @SpringBootConfiguration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    static class Bad {
        @PropOnChange("prop.flag") void onFlag(String c) { }
    }

    @SpringBootConfiguration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    static class NoArg {
        @PropOnChange("prop.flag") void onFlag() { }
    }

    @Autowired App app;

    @BeforeAll
    static void start() throws Throwable { APOLLO.start(); }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms, at most 100 times, so about 5 seconds, then asserts once more.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertThat(done.getAsBoolean()).isTrue();
    }

    @Test
    void fieldFollowsProp() throws Exception {
        assertThat(app.num).isEqualTo(1);
        assertThat(PropConstants.getProperties("prop.none")).isNull();
        APOLLO.addOrModifyProperty("application", "prop.num", "2");
        await(() -> app.num == 2);
    }

    @Test
    void onChangeGetsEachChange() throws Exception {
        APOLLO.addOrModifyProperty("application", "prop.flag", "on");
        // Each change is awaited before the next, so every change arrives as its own event.
        await(() -> app.changes.size() == 1);
        APOLLO.addOrModifyProperty("application", "prop.flag", "off");
        await(() -> app.changes.size() == 2);
        APOLLO.deleteProperty("application", "prop.flag");
        await(() -> app.changes.size() == 3);
        assertThat(app.changes).extracting("changeType", "name", "oldValue", "newValue").containsExactly(
                tuple(PropChangeType.ADDED, "prop.flag", null, "on"),
                tuple(PropChangeType.MODIFIED, "prop.flag", "on", "off"),
                tuple(PropChangeType.DELETED, "prop.flag", "off", null));
    }

    @Test
    void patternProcessorGetsMatchingProps() throws Exception {
        // Only tpl.a matches the prefix at start, so the initial scan gives just that entry.
        assertThat(app.seen).containsOnly(entry("tpl.a", "x"));
        APOLLO.addOrModifyProperty("application", "tpl.b", "z");
        await(() -> { synchronized (app) { return "z".equals(app.seen.get("tpl.b")); } });
    }

    @Test
    void wrongParametersFailTheBean() {
        // Each bad configuration is run as its own application and must fail on the callback's
        // parameters.
        assertThatThrownBy(() -> new SpringApplicationBuilder(Bad.class).run())
                .hasRootCauseInstanceOf(IllegalArgumentException.class).hasStackTraceContaining("Invalid parameter type");
        assertThatThrownBy(() -> new SpringApplicationBuilder(NoArg.class).run())
                .hasRootCauseInstanceOf(IllegalArgumentException.class).hasStackTraceContaining("Invalid number of parameters");
    }
}
