/*
 * Names the two routing targets a ForceDB annotation can choose between.
 */
package com.ixdeto.kit.db.enums;

public enum ForceTypeEnum {

    FORCE_MASTER,
    FORCE_SLAVE;
}
