/*
 * Runtime-retained marker annotation for types or methods; it has no attributes, so only its
 * presence matters.
 */
package com.ixdeto.kit.sentinel.limit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE,ElementType.METHOD})
public @interface LimitFallbackEnable {

}
