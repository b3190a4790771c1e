package com.ixdeto.kit.db.aop;

import com.ixdeto.kit.db.anno.ForceDB;
import com.ixdeto.kit.db.manager.ForceDBManager;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Holds the @ForceDB routing hint in ForceDBManager for the length of the annotated call.
 */
@Aspect
public class ForceDBAspect {

    @Around("@annotation(forceDB)")
    public Object around(ProceedingJoinPoint joinPoint, ForceDB forceDB) throws Throwable {
        ForceDBManager.setForceDB(forceDB);
        try {
            return joinPoint.proceed();
        } finally {
            ForceDBManager.clearForceDB();
        }
    }
}
