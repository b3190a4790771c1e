package com.ixdeto.kit.db.manager;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.ixdeto.kit.db.anno.ForceDB;

/**
 * manager for ForceDB
 * use ForceDB by annotation:@ForceDB
 */
public class ForceDBManager {

    /**
     * TransmittableThreadLocal lets the value follow work submitted to TTL-wrapped executors.
     */
    private static TransmittableThreadLocal<ForceDB> forceDBTL = new TransmittableThreadLocal<ForceDB>();

    /**
     * set ForceDB information
     */
    public static void setForceDB(ForceDB forceDB) {
        forceDBTL.set(forceDB);
    }

    /**
     * clear ForceDB information
     */
    public static void clearForceDB() {
        // Must be called after each use so pooled threads keep no stale routing.
        forceDBTL.remove();
    }

    /**
     * get current ForceDB
     */
    public static ForceDB getForceDB() {
        // Returns null when nothing was set.
        return forceDBTL.get();
    }
}
