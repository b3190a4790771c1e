package com.ixdeto.kit.prop;

/**
 * Gets every prop whose name starts with the prefix, at once and on each change.
 */
public abstract class PropPatternProcessor {
    private String prefix;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public abstract void process(String propName, Object propValue);
}
