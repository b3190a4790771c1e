/*
 * Once the context has started, prints two configuration values: prop.test1 fetched on demand
 * through PropConstants, and prop.test2 taken from a field.
 */
package com.ixdeto.kit.test;

import com.ixdeto.kit.prop.PropConstants;
import com.ixdeto.kit.prop.annotation.DynamicPropValue;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class TestProp implements CommandLineRunner {


    /**
     * This class never assigns the field; only the annotation's processing can fill it.
     */
    @DynamicPropValue("prop.test2")
    private String msg2;

	@Override
	public void run(String... args) throws Exception {

        String msg1 = PropConstants.getProperties("prop.test1");
        System.out.println(msg1);
        System.out.println(msg2);

	}

}
