package com.obvavik.db;

/**
 * Thrown when a transaction could not be started.
 */
public class StartTransactionException extends DatabaseException {

  /**
   * Fixed so serialized instances of this exception stay readable across rebuilds that keep its
   * fields.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed
   */
  public StartTransactionException(String message) {
    super(message);
  }

  /**
   * @param message what failed
   * @param cause   the underlying error
   */
  public StartTransactionException(String message, Throwable cause) {
    super(message, cause);
  }
}
