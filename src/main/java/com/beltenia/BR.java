/*
 * Holds one public integer constant, _all, set to zero.
 */
package com.beltenia;

public class BR {
  public static final int _all = 0;
}
