package com.obvavik.utils;

/**
 * How a {@link ContentMatcher} compares its term with the content.
 */
public final class MatchOptions {

  private final boolean ignoreCase;

  /**
   * The constructor is private, so options come only from the factories; exactMatch() always sets
   * ignoreCase to false.
   */
  private MatchOptions(boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
  }

  /**
   * @return Options matching the term exactly as written (case-sensitive)
   */
  public static MatchOptions exactMatch() {
    return new MatchOptions(false);
  }

  /**
   * @return true if case is ignored
   */
  public boolean isIgnoreCase() {
    return this.ignoreCase;
  }

}
