// Small replacement of an outside library (diffx), written from its callers.
package org.obvavik.diffx;

/**
 * Thrown when XML cannot be loaded or diffed.
 */
public final class DiffException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What failed.
   */
  public DiffException(String message) {
    super(message);
  }

  /**
   * @param message What failed.
   * @param cause   Why.
   */
  public DiffException(String message, Throwable cause) {
    super(message, cause);
  }

}
