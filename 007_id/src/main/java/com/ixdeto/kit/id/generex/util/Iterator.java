package com.ixdeto.kit.id.generex.util;

/**
 * Iterator over generated strings.
 */
public interface Iterator extends java.util.Iterator<String> {
  /**
   * Return true if there is remaining element(s) to go through with next().
   * False, otherwise.
   */
  public boolean hasNext();

  /**
   * Return the next element.
   */
  public String next();
}
