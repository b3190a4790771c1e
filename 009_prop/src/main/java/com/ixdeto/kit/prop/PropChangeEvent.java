/*
 * Keys each change by property name, and getChange returns it.
 */
package com.ixdeto.kit.prop;

import java.util.List;

//代表一个namespace下一批prop的变更
public interface PropChangeEvent {
    String getNamespace();

    List<String> getPropNames();

    PropChange getChange(String propName);
}
