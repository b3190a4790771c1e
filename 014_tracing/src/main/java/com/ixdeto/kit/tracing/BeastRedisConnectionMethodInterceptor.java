/*
 * An empty public class in the tracing package, with no state or behaviour.
 */
package com.ixdeto.kit.tracing;

public class BeastRedisConnectionMethodInterceptor {
}
