package com.obvavik.db;

/**
 * Thrown when an operation on the database fails.
 */
public class DatabaseException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed
   */
  public DatabaseException(String message) {
    // Checked, so every caller must declare or handle a database failure.
    super(message);
  }

  /**
   * @param message what failed
   * @param cause   the underlying error
   */
  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
