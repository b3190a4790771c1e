/*
 * Marker annotation that, placed on a class, makes Spring register DubboConfig through @Import.
 */
package com.ixdeto.kit.dubbo;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Runtime retention lets Spring read it, and it can be put on types only.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Import({DubboConfig.class})
public @interface EnableDubbo {
}
