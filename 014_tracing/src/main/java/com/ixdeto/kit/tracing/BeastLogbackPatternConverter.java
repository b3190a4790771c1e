package com.ixdeto.kit.tracing;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.apache.skywalking.apm.toolkit.log.logback.v1.x.LogbackPatternConverter;

/**
 * 默认的日志TID格式为 "点号分隔的十进制数字", 经过该转换器转换成16进制
 */
public class BeastLogbackPatternConverter extends LogbackPatternConverter {

    @Override
    public String convert(ILoggingEvent event) {
        String tid = super.convert(event);
        // Only the trimmed text after the first ":" is used; if there is no ":" the tid column
        // stays empty.
        String[] parts = tid.split(":", 2);
        if (parts.length < 2) {
            return "";
        }
        String id = parts[1].trim();
        if ("N/A".equals(id)) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("[TID:");
        String[] ids = id.split("\\.");
        for (int i = 0; i < ids.length; i ++) {
            // Every dot-separated part must be a decimal long, or parseLong throws. For example,
            // "123.45" becomes "[TID:7b.2d]".
            builder.append(Long.toHexString(Long.parseLong(ids[i])));
            if (i < ids.length -1) {
                builder.append(".");
            }
        }
        builder.append("]");


        return builder.toString();
    }
}
