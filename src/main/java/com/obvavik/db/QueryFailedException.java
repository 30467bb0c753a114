package com.obvavik.db;

/**
 * Thrown when a query failed.
 */
public class QueryFailedException extends DatabaseException {

  /**
   * Kept fixed so a serialized exception still deserializes after the class is recompiled.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed
   */
  public QueryFailedException(String message) {
    super(message);
  }

  /**
   * @param message what failed
   * @param cause   the underlying error
   */
  public QueryFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
