package com.obvavik.db;

/**
 * Thrown when the database could not be opened.
 */
public class OpenDatabaseException extends DatabaseException {

  /**
   * Fixed so serialized instances of this exception stay readable across rebuilds that keep its
   * fields.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed
   */
  public OpenDatabaseException(String message) {
    super(message);
  }

  /**
   * @param message what failed
   * @param cause   the underlying error
   */
  public OpenDatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
