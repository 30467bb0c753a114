// Small replacement of an outside library (diffx), written from its callers.
package org.obvavik.diffx.xml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The namespaces declared in XML, each with its prefix.
 */
public final class NamespaceSet {

  /** Prefixes by namespace URI. */
  private final Map<String, String> prefixes = new LinkedHashMap<>();

  private NamespaceSet() {
  }

  /**
   * @return A new set with no namespace.
   */
  public static NamespaceSet noNamespace() {
    return new NamespaceSet();
  }

  /**
   * Adds a namespace, unless it has a prefix already.
   *
   * @param uri    The namespace URI.
   * @param prefix Its prefix ("" for the default namespace).
   */
  public void add(String uri, String prefix) {
    this.prefixes.putIfAbsent(uri, prefix);
  }

  /**
   * @return The prefixes by namespace URI, in the order they were declared.
   */
  public Map<String, String> getPrefixes() {
    return Collections.unmodifiableMap(this.prefixes);
  }

}
