/*
 * Chooses between counting calls and timing them in the metrics aspect.
 */
package com.ixdeto.kit.actuator.anno;

public enum MetricsType {
    INVOKE_COUNT, INVOKE_TIME
}
