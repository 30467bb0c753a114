package com.obvavik.db;

/**
 * Thrown when an object could not be inserted.
 */
public class InsertFailedException extends DatabaseException {

  /**
   * Fixed so serialized instances of this exception stay readable across rebuilds that keep its
   * fields.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed
   */
  public InsertFailedException(String message) {
    super(message);
  }

  /**
   * @param message what failed
   * @param cause   the underlying error
   */
  public InsertFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
