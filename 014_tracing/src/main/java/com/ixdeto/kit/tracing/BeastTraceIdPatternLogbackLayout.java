/*
 * A PatternLayout whose class loading maps the "tid" conversion word to
 * BeastLogbackPatternConverter.
 */
package com.ixdeto.kit.tracing;

import ch.qos.logback.classic.PatternLayout;

/**
 * Logback中使用的Layout
 */
public class BeastTraceIdPatternLogbackLayout extends PatternLayout {
    static {
        defaultConverterMap.put("tid", BeastLogbackPatternConverter.class.getName());
    }
}
