package com.obvavik.db;

/**
 * Thrown when a transaction could not be committed.
 */
public class CommitTransactionException extends DatabaseException {

  /**
   * Fixed at 1. Change it only when the serialized form must stop matching older copies.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed
   */
  public CommitTransactionException(String message) {
    super(message);
  }

  /**
   * @param message what failed
   * @param cause   the underlying error
   */
  public CommitTransactionException(String message, Throwable cause) {
    super(message, cause);
  }
}
