// Small replacement of an outside library (diffx), written from its callers.
package org.obvavik.diffx.xml;

import java.util.List;

/**
 * XML loaded as a sequence of tokens, with the namespaces it declares.
 */
public final class Sequence {

  private final List<XMLToken> tokens;

  private final NamespaceSet namespaces;

  /**
   * @param tokens     The tokens, in document order.
   * @param namespaces The namespaces.
   */
  public Sequence(List<XMLToken> tokens, NamespaceSet namespaces) {
    this.tokens = List.copyOf(tokens);
    this.namespaces = namespaces;
  }

  /**
   * @return The number of tokens.
   */
  public int size() {
    return this.tokens.size();
  }

  /**
   * @return The tokens, in document order.
   */
  public List<XMLToken> tokens() {
    return this.tokens;
  }

  /**
   * @return The namespaces it declares.
   */
  public NamespaceSet getNamespaces() {
    return this.namespaces;
  }

}
