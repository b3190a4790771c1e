/*
 * Keeps FreeMarker templates by name in one shared instance and renders them into files.
 * addCodeTemplate parses the text at once and stores it, replacing any template held under that
 * name; generate looks a template up, renders it with the data model into memory, writes the text
 * as UTF-8 to the target path and returns it.
 */
package com.ixdeto.kit.codetemplate.utils;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 代码模板的单例 按名称保存FreeMarker模板
 */
public class CodeGenerator implements com.ixdeto.kit.codetemplate.CodeGenerator {
    private static final CodeGenerator INSTANCE = new CodeGenerator();

    /**
     * One configuration is shared by every template parsed here.
     */
    private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_31);
    /**
     * A concurrent map lets templates be added while other threads call generate.
     */
    private final Map<String, Template> templates = new ConcurrentHashMap<>();

    private CodeGenerator() {
    }

    public static CodeGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the template under its name, replacing the one held before.
     */
    public void addCodeTemplate(String name, String templateText) {
        try {
            // The Template constructor parses now, so a syntax error surfaces here and put never
            // runs, leaving the old template in place.
            templates.put(name, new Template(name, templateText, configuration));
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid code template: " + name, e);
        }
    }

    @Override
    public String generate(String codeTemplateKey, String targetFilePath, Map<String, Object> dataModel) {
        Template template = templates.get(codeTemplateKey);
        // An unknown key fails before any file is touched.
        if (template == null) {
            throw new IllegalArgumentException("No code template: " + codeTemplateKey);
        }
        try {
            // Rendering to memory first means a template error leaves the target file as it was.
            StringWriter writer = new StringWriter();
            template.process(dataModel, writer);
            String code = writer.toString();
            // With no open options Files.write creates the file or truncates an existing one.
            Files.write(Paths.get(targetFilePath), code.getBytes(StandardCharsets.UTF_8));
            return code;
        } catch (IOException | TemplateException e) {
            throw new IllegalStateException("Failed to generate " + targetFilePath + " from " + codeTemplateKey, e);
        }
    }
}
