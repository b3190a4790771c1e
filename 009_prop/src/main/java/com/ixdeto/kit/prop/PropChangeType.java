/*
 * The kinds of change a PropChange reports through getChangeType.
 */
package com.ixdeto.kit.prop;

public enum  PropChangeType {
    ADDED, MODIFIED, DELETED;
}
