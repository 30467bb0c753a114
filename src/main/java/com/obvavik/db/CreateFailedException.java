package com.obvavik.db;

/**
 * Thrown when an object could not be created.
 */
public class CreateFailedException extends DatabaseException {

  /**
   * Kept at 1, like the other database exceptions. This class adds no fields to serialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed
   */
  public CreateFailedException(String message) {
    super(message);
  }

  /**
   * @param message what failed
   * @param cause   the underlying error
   */
  public CreateFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
