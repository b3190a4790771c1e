/*
 * Contract that renders a code template chosen by key against a data model, returning a string.
 */
package com.ixdeto.kit.codetemplate;

import java.util.Map;

public interface CodeGenerator {
    String generate(String codeTemplateKey, String targetFilePath, Map<String, Object> dataModel);
}
