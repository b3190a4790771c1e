/*
 * Binds one field of one bean to a prop: refreshValue reads the current text from Apollo, converts
 * it to the field's type with Spring's SimpleTypeConverter, using the field as context, and writes
 * it by reflection.
 */
package com.ixdeto.kit.prop.annotation;

import com.ixdeto.kit.prop.PropConstants;

import java.lang.reflect.Field;

import org.springframework.beans.SimpleTypeConverter;
import org.springframework.util.ReflectionUtils;

/**
 * Sets a @DynamicPropValue field to the current value of its prop.
 */
public class DynamicPropAccessor {
    private final String propName;
    private final Object bean;
    private final Field field;

    public DynamicPropAccessor(String propName, Object bean, Field field) {
        this.propName = propName;
        this.bean = bean;
        this.field = field;
    }

    public void refreshValue() {
        String value = PropConstants.getProperties(propName);
        ReflectionUtils.setField(field, bean, new SimpleTypeConverter().convertIfNecessary(value, field.getType(), field));
    }
}
