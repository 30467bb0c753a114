// Small replacement of an outside library (furi), written from its callers.
package org.obvavik.furi;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of the variables used to expand a URI template.
 */
public final class URIParameters {

  /** Values by variable name. */
  private final Map<String, String> values = new HashMap<>();

  /**
   * Sets the value of a variable, replacing any earlier value.
   *
   * @param name  the variable name
   * @param value its value
   */
  public void set(String name, String value) {
    this.values.put(name, value);
  }

  /** @return the value of the variable, or <code>null</code> when it is not set. */
  String get(String name) {
    return this.values.get(name);
  }

}
