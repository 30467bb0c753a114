// Small replacement of an outside library (diffx), written from its callers.
package org.obvavik.diffx.config;

/**
 * How XML is loaded for a diff.
 */
public final class DiffConfig {

  private final boolean splitWords;

  private DiffConfig(boolean splitWords) {
    this.splitWords = splitWords;
  }

  /**
   * @return The default: text is split into words and spaces, so a diff shows which words change.
   */
  public static DiffConfig getDefault() {
    return new DiffConfig(true);
  }

  /**
   * @return Whether text is split into words and spaces (else each text is one token).
   */
  public boolean isSplitWords() {
    return this.splitWords;
  }

}
