/*
 * Runtime annotation on a service method giving the Sentinel flow-rule threshold type and count;
 * the scanner turns each annotated method into one rule.
 */
package com.ixdeto.kit.fallback.core;

import com.ixdeto.kit.fallback.enums.FlowGradeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface FallbackMethod {

    /**
    * 规则阈值类别
    */
    FlowGradeEnum grade();
    /**
    * 限流阈值
    */
    int count();

}
