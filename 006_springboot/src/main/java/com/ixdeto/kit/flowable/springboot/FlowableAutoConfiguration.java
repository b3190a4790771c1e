/*
 * Registers a Flowable engine factory built from four JDBC connection properties, and a BPM
 * scanner wired to whatever FlowableEngine bean the context holds. The scanner gets an optional
 * scan location from the environment.
 */
package com.ixdeto.kit.flowable.springboot;

import com.ixdeto.kit.flowable.FlowableBPMScanner;
import com.ixdeto.kit.flowable.FlowableEngine;
import com.ixdeto.kit.flowable.FlowableEngineFactoryBean;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class FlowableAutoConfiguration {

    public static final String FLOWABLE_JDBC_URL_KEY = "flowable.jdbc.url";

    public static final String FLOWABLE_JDBC_DRIVER_KEY = "flowable.jdbc.driver";

    public static final String FLOWABLE_JDBC_USERNAME_KEY = "flowable.jdbc.username";

    public static final String FLOWABLE_JDBC_PASSWORD_KEY = "flowable.jdbc.password";

    /**
     * Optional key; when it is absent or blank the scanner's location is never set.
     */
    public static final String FLOWABLE_SCAN_LOCATION = "flowable.scan.location";

    /**
     * Spring registers this bean only when all four flowable.jdbc keys are set and none equals
     * false, so each getProperty call below returns a value.
     */
    @Bean
    @ConditionalOnProperty(prefix = "flowable.jdbc", name = { "url", "driver", "username", "password" })
    public FlowableEngineFactoryBean flowableEngineFactoryBean(Environment environment) {
        String flowableJdbcUrl = environment.getProperty(FLOWABLE_JDBC_URL_KEY);
        String flowableJdbcDriver = environment.getProperty(FLOWABLE_JDBC_DRIVER_KEY);
        String flowableJdbcUsername = environment.getProperty(FLOWABLE_JDBC_USERNAME_KEY);
        String flowableJdbcPassword = environment.getProperty(FLOWABLE_JDBC_PASSWORD_KEY);
        return new FlowableEngineFactoryBean(flowableJdbcUrl, flowableJdbcDriver, flowableJdbcUsername, flowableJdbcPassword);
    }

    /**
     * Created unconditionally, yet it needs a FlowableEngine bean, so startup fails if no such
     * bean exists.
     */
    @Bean
    public FlowableBPMScanner flowableBPMScanner(Environment environment, FlowableEngine flowableEngine) {
        FlowableBPMScanner flowableBPMScanner = new FlowableBPMScanner();
        flowableBPMScanner.setFlowableEngine(flowableEngine);

        String flowableScanLocation = environment.getProperty(FLOWABLE_SCAN_LOCATION);
        // isNotBlank skips null, an empty string and whitespace such as "  ".
        if (StringUtils.isNotBlank(flowableScanLocation)) {
            flowableBPMScanner.setLocation(flowableScanLocation);
        }
        return flowableBPMScanner;
    }
}
