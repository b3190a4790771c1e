/*
 * Checks that a @ForceDB hint is visible through ForceDBManager inside the annotated call and is
 * cleared afterwards, both when the call returns and when it throws.
 */
package com.ixdeto.kit.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdeto.kit.db.anno.ForceDB;
import com.ixdeto.kit.db.enums.ForceTypeEnum;
import com.ixdeto.kit.db.manager.ForceDBManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;

@SpringBootTest
class ForceDBAspectTest {

    @SpringBootApplication
    @Import(Reader.class)
    static class App {
    }

    static class Reader {
        @ForceDB(ForceTypeEnum.FORCE_SLAVE)
        public ForceTypeEnum read(boolean fail) {
            // Reads the hint during the call; without the advice getForceDB would be null and this
            // line would throw.
            ForceTypeEnum seen = ForceDBManager.getForceDB().value();
            if (fail) {
                // The message carries the seen value, so the failing path also proves the hint was
                // set.
                throw new IllegalStateException(seen.name());
            }
            return seen;
        }
    }

    @Autowired
    private Reader reader;

    @Test
    void holdsTheHintForTheCallAndClearsItAfter() {
        assertEquals(ForceTypeEnum.FORCE_SLAVE, reader.read(false));
        // Null after the call shows the hint does not leak to later work on this thread.
        assertNull(ForceDBManager.getForceDB());
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> reader.read(true));
        assertEquals("FORCE_SLAVE", e.getMessage());
        assertNull(ForceDBManager.getForceDB());
    }
}
