/*
 * Boots the Spring application; its package scan picks up the command-line runners beside it.
 */
package com.ixdeto.kit.test;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BeastKitTestSpringbootApplication {

    public static void main(String[] args) {
        // Returns once the context is ready and every runner has finished.
        SpringApplication.run(BeastKitTestSpringbootApplication.class, args);
    }

}
