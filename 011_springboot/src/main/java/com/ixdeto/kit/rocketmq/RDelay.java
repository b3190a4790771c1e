/*
 * Turns a delay level into its label: 1 gives "1s", 3 gives "10s", 18 gives "2h"; 0, negatives and
 * levels above 18 give an empty string.
 */
package com.ixdeto.kit.rocketmq;

/**
 * RocketMQ 默认的延时级别 (1 到 18), 0 表示不延时
 */
public class RDelay {
    private static final String[] LEVELS = "1s 5s 10s 30s 1m 2m 3m 4m 5m 6m 7m 8m 9m 10m 20m 30m 1h 2h".split(" ");

    public static String timeLevelToString(int level) {
        return level > 0 && level <= LEVELS.length ? LEVELS[level - 1] : "";
    }
}
