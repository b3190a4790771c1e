/*
 * Receives a whole PropChangeEvent batch instead of single PropChange values.
 */
package com.ixdeto.kit.prop;

public interface PropChangeListener {
    void onChange(PropChangeEvent changeEvent);
}
