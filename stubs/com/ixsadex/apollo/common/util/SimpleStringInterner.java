// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.common.util;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * Interns strings (field names and the like) so that equal ones share one instance; interned strings that
 * are no longer used can be collected.
 */
public class SimpleStringInterner {

  public static final SimpleStringInterner DEFAULT_INTERNER = new SimpleStringInterner();

  private final Interner<String> interner = Interners.newWeakInterner();

  public String intern(String s) {
    return s == null ? null : interner.intern(s);
  }
}
