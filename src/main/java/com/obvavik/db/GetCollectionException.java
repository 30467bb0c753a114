package com.obvavik.db;

/**
 * Thrown when a collection of objects could not be loaded.
 */
public class GetCollectionException extends DatabaseException {

  /**
   * Fixed so serialized instances of this exception stay readable across rebuilds that keep its
   * fields.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed
   */
  public GetCollectionException(String message) {
    super(message);
  }

  /**
   * @param message what failed
   * @param cause   the underlying error
   */
  public GetCollectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
