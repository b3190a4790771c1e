/*
 * Keeps static registries of what to run when a prop of Apollo's application namespace changes:
 * field accessors and callbacks, each filed by prop name and then bean id, plus a list of prefix
 * processors. The Apollo config sits in a holder class, so it is fetched and the change listener
 * attached on the first read, registration or processor add; getAppId and getEnv never load it.
 * For each changed name, the listener refreshes the accessors, then calls the callbacks with the
 * PropChange, then hands the new value to every processor whose prefix matches. Concurrent maps
 * and copy-on-write lists let registration run while changes are dispatched.
 */
package com.ixdeto.kit.prop;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.model.ConfigChange;
import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.ctrip.framework.foundation.Foundation;
import com.ixdeto.kit.prop.annotation.DynamicPropAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Props of Apollo's application namespace, and what is called on their changes.
 */
public class PropConstants {
    // propName -> beanId -> accessors / callbacks
    private static final Map<String, Map<String, List<DynamicPropAccessor>>> propAccessors = new ConcurrentHashMap<>();
    /**
     * Same shape as propAccessors: prop name, then bean id, then callbacks in registration order.
     */
    private static final Map<String, Map<String, List<PropChangeCallback>>> propChangeCallbacks = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so dispatch iterates a snapshot while addPatternProcessor appends.
     */
    private static final List<PropPatternProcessor> patternProcessors = new CopyOnWriteArrayList<>();

    //把一批变更分发给对应prop的accessor、callback和pattern processor
    private static final PropChangeListener propChangeListener = new PropChangeListener() {
        @Override
        public void onChange(PropChangeEvent changeEvent) {
            for(String propName : changeEvent.getPropNames()) {
                PropChange propChange = changeEvent.getChange(propName);
                for(DynamicPropAccessor accessor : valuesOf(propAccessors, propName)) {
                    // The accessor re-reads the current value from the config instead of taking
                    // the event's new value.
                    accessor.refreshValue();
                }
                for(PropChangeCallback callback : valuesOf(propChangeCallbacks, propName)) {
                    callback.onChange(propChange);
                }
                for(PropPatternProcessor processor : patternProcessors) {
                    if(propName.startsWith(processor.getPrefix())) {
                        // A deleted prop passes a null new value.
                        processor.process(propName, propChange.getNewValue());
                    }
                }
            }
        }
    };

    /**
     * Loaded on first use, so that reading the app id or env does not start Apollo.
     */
    private static class AppConfig {
        /**
         * Class initialization runs once, on first access to CONFIG, so the fetch and the listener
         * below happen once per class loader.
         */
        static final Config CONFIG = ConfigService.getAppConfig();

        static {
            CONFIG.addChangeListener(changeEvent -> propChangeListener.onChange(new ApolloPropChangeEvent(changeEvent)));
        }
    }

    /**
     * The current value from Apollo's application namespace, or null.
     */
    public static String getProperties(String key) {
        // With null as the default, a missing key returns null.
        return config().getProperty(key, null);
    }

    public static String getAppId() {
        return Foundation.app().getAppId();
    }

    public static String getEnv(Properties properties) {
        return properties.getProperty("env");
    }

    public static void registerPropAccessor(String beanId, String propName, DynamicPropAccessor accessor) {
        add(propAccessors, propName, beanId, accessor);
    }

    public static void addPropChangeCallback(String beanId, String propName, PropChangeCallback callback) {
        add(propChangeCallbacks, propName, beanId, callback);
    }

    /**
     * Hands the processor every prop that matches its prefix now, and each later change of one.
     */
    public static void addPatternProcessor(PropPatternProcessor processor) {
        // The processor is added before the scan, so a change landing during the scan can reach it
        // as well.
        patternProcessors.add(processor);
        Config config = config();
        for(String propName : config.getPropertyNames()) {
            if(propName.startsWith(processor.getPrefix())) {
                processor.process(propName, config.getProperty(propName, null));
            }
        }
    }

    private static Config config() {
        return AppConfig.CONFIG;
    }

    private static <T> void add(Map<String, Map<String, List<T>>> map, String propName, String beanId, T value) {
        // Loading the config registers the change listener.
        config();
        // Duplicates are kept: registering the same accessor twice refreshes it twice.
        map.computeIfAbsent(propName, k -> new ConcurrentHashMap<>()).computeIfAbsent(beanId, k -> new CopyOnWriteArrayList<>()).add(value);
    }

    /**
     * Flattens every bean's list for one prop into a fresh list, empty when nothing is registered,
     * so registrations made during dispatch don't alter the loop.
     */
    private static <T> List<T> valuesOf(Map<String, Map<String, List<T>>> map, String propName) {
        List<T> values = new ArrayList<>();
        for(List<T> beanValues : map.getOrDefault(propName, Collections.emptyMap()).values()) {
            values.addAll(beanValues);
        }
        return values;
    }

    /**
     * One Apollo ConfigChangeEvent seen as the kit's PropChangeEvent.
     */
    private static class ApolloPropChangeEvent implements PropChangeEvent {
        private final ConfigChangeEvent changeEvent;

        ApolloPropChangeEvent(ConfigChangeEvent changeEvent) {
            this.changeEvent = changeEvent;
        }

        @Override
        public String getNamespace() {
            return changeEvent.getNamespace();
        }

        @Override
        public List<String> getPropNames() {
            return new ArrayList<>(changeEvent.changedKeys());
        }

        @Override
        public PropChange getChange(String propName) {
            ConfigChange change = changeEvent.getChange(propName);
            // Maps Apollo's change type to PropChangeType by enum name, so the two enums must
            // share names such as ADDED, MODIFIED and DELETED.
            return new PropChange(PropChangeType.valueOf(change.getChangeType().name()), change.getNamespace(),
                    propName, change.getNewValue(), change.getOldValue());
        }
    }
}
