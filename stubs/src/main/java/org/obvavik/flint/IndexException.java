// Small replacement of an outside library (flint), written from its callers.
package org.obvavik.flint;

/**
 * Thrown when an index cannot be opened, read or written.
 */
public final class IndexException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What failed.
   * @param cause   The cause.
   */
  public IndexException(String message, Throwable cause) {
    super(message, cause);
  }

}
