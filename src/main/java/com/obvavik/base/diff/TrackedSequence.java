package com.obvavik.base.diff;

import java.util.List;

import org.obvavik.diffx.xml.NamespaceSet;

/**
 * The tokens of XML content, each with the version it comes from, and the namespaces the content
 * declares: the result of an {@link OriginTracker}.
 *
 * @param <T> The type of the origin
 */
public final class TrackedSequence<T> {

  private final NamespaceSet namespaces;

  private final List<TrackedToken<T>> tokens;

  /**
   * @param namespaces The namespaces of the content
   * @param tokens     Its tokens, in document order
   */
  public TrackedSequence(NamespaceSet namespaces, List<TrackedToken<T>> tokens) {
    this.namespaces = namespaces;
    // The list is stored, not copied, so later changes to it show through getTokens.
    this.tokens = tokens;
  }

  /**
   * @return The namespaces of the content
   */
  public NamespaceSet getNamespaces() {
    return this.namespaces;
  }

  /**
   * @return Its tokens, in document order
   */
  public List<TrackedToken<T>> getTokens() {
    // This returns the stored list itself, not a copy.
    return this.tokens;
  }

}
