/*
 * Produces random strings matching one fixed regular expression through a single Generex instance
 * built once at class load; main prints a hundred samples.
 */
package com.ixdeto.kit.id;

import com.mifmif.common.regex.Generex;

public class RegexRandomGenerator {
    /**
     * Bracketed words are character sets, not literals: [product]{4} picks four letters from p, r,
     * o, d, u, c, t.
     */
    private static final String rex = "\\w{3}[product]{4}\\w{2,5}[g-mG-M]{5}[beast]{3,4}-[a-hI-V]{5}[security]{4,5}[j-rM-S]{6,7}-\\w{5,6}\\d{4,6}[W-Zl-t]{4,6}[validation]{8,9}";
    private static final Generex generex = new Generex(rex);

    public static String generate() {
        return generex.random();
    }

    public static void main(String[] args) {
        for (int i = 0; i < 100; i++) {
            System.out.println(RegexRandomGenerator.generate());
        }
    }
}
