/*
 * Passes each received property value, keyed by its property name, to the utils CodeGenerator
 * singleton as a code template; the constructor sets the code.template prefix on the parent
 * processor.
 */
package com.ixdeto.kit.codetemplate;

import com.ixdeto.kit.prop.PropPatternProcessor;

/**
 * 加载代码模板
 */
public class CodePropProccessor extends PropPatternProcessor {
    public static final String PROP_PREFIX = "code.template";

    public CodePropProccessor() {
        this.setPrefix(PROP_PREFIX);
    }

    public void process(String propName, Object propValue) {
        // A null value is skipped, so nothing is registered under that name and toString is never
        // called on null.
        if (propValue == null) {
            return;
        }

        com.ixdeto.kit.codetemplate.utils.CodeGenerator.getInstance().addCodeTemplate(propName, propValue.toString());
    }
}
