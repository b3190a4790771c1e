/*
 * Reads the private static pattern rex by reflection and checks 50 generated ids all match it and
 * are all distinct.
 */
package com.ixdeto.kit.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RegexRandomGeneratorTest {

    @Test
    void generatesDistinctIdsMatchingThePattern() throws Exception {
        Field rex = RegexRandomGenerator.class.getDeclaredField("rex");
        rex.setAccessible(true);
        // get(null) reads a static field.
        String pattern = (String) rex.get(null);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 50; i++) {
            String id = RegexRandomGenerator.generate();
            assertTrue(id.matches(pattern), id);
            ids.add(id);
        }
        assertEquals(50, ids.size());
    }
}
