package com.obvavik.base;

/**
 * Thrown when a task of the foundation (encoding a password, loading a configuration...) cannot be
 * done.
 */
public class FoundationException extends Exception {

  /**
   * Fixed because Throwable is Serializable.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message What failed.
   */
  public FoundationException(String message) {
    super(message);
  }

  /**
   * @param message What failed.
   * @param cause   The underlying error.
   */
  public FoundationException(String message, Throwable cause) {
    super(message, cause);
  }

}
