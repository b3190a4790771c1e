/*
 * Holds one property change: its type, namespace, name, and new and old values as strings, all set
 * only through the constructor.
 */
package com.ixdeto.kit.prop;

//代表单个prop的变更 多个可以组成PropChangeEvent
public class PropChange {
    private PropChangeType changeType;
    private String namespace;
    private String name;
    private String newValue;
    private String oldValue;

    /**
     * Arguments are stored as given, with no null checks, and newValue comes before oldValue.
     */
    public PropChange(PropChangeType changeType, String namespace, String name, String newValue, String oldValue) {
        this.changeType = changeType;
        this.namespace = namespace;
        this.name = name;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public PropChangeType getChangeType() {
        return changeType;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public String getNewValue() {
        return newValue;
    }

    public String getOldValue() {
        return oldValue;
    }
}
