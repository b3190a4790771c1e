/*
 * Handles one PropChange; the processor adapts each @PropOnChange method to this interface.
 */
package com.ixdeto.kit.prop;

public interface PropChangeCallback {
    void onChange(PropChange propChange);
}
