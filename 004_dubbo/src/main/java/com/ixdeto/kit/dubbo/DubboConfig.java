package com.ixdeto.kit.dubbo;

import org.apache.dubbo.config.spring.context.annotation.DubboComponentScan;
import org.apache.dubbo.config.spring.context.annotation.EnableDubboConfig;
import org.springframework.context.annotation.Configuration;

/**
 * Turns on Dubbo's annotation support: dubbo.* properties become Dubbo's config, @DubboReference
 * fields are injected and the @DubboService classes under dubbo.scan.base-packages are exported.
 */
@Configuration
@EnableDubboConfig
@DubboComponentScan("${dubbo.scan.base-packages}")
public class DubboConfig {
}
