package com.ixdeto.kit.db.anno;

import com.ixdeto.kit.db.enums.ForceTypeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Automatic routing of DB Master slave separation
 * By default, it is routed to the Master node
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface ForceDB {

    /**
     * Routing type
     */
    ForceTypeEnum value() default ForceTypeEnum.FORCE_MASTER;
}
