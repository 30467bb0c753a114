package com.obvavik.ai.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists given as one parameter.
 */
public final class Strings {

  private Strings() {
  }

  /**
   * @param value Values separated by commas or spaces, e.g. "acme, acme-docs".
   * @return The values, trimmed, in order, without empty ones.
   */
  public static List<String> asList(String value) {
    List<String> values = new ArrayList<>();
    // A leading separator gives an empty first value, which is dropped, e.g. " a,,b " gives [a,
    // b]. A null value throws NullPointerException.
    for (String v : value.split("[,\\s]+")) {
      if (!v.isEmpty()) values.add(v);
    }
    return values;
  }

  /**
   * @param value Values separated by commas or spaces.
   * @return The distinct values, in order.
   */
  public static Set<String> asSet(String value) {
    return new LinkedHashSet<>(asList(value));
  }

}
