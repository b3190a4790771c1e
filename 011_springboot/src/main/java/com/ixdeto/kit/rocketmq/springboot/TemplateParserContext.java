/*
 * Marks SpEL expressions as templates delimited by "${" and "}", the property-placeholder form
 * that RocketMQConsumer's topic parsing uses.
 */
package com.ixdeto.kit.rocketmq.springboot;

import org.springframework.expression.ParserContext;

/**
 * @description: 模板匹配
 */
public class TemplateParserContext implements ParserContext {
    @Override
    public boolean isTemplate() {
        return true;
    }

    @Override
    public String getExpressionPrefix() {
        return "${";
    }

    @Override
    public String getExpressionSuffix() {
        return "}";
    }
}
