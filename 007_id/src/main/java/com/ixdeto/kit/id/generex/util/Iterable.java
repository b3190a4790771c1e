package com.ixdeto.kit.id.generex.util;

/**
 * Iterable over generated strings whose iterator is a Generex {@link Iterator}.
 *
 * @see Iterator
 */
public interface Iterable extends java.lang.Iterable<String> {
  /**
   * Narrows the return type so callers get this Iterator without casting.
   */
  public Iterator iterator();
}
