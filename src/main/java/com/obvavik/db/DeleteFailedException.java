package com.obvavik.db;

/**
 * Thrown when an object could not be deleted.
 */
public class DeleteFailedException extends DatabaseException {

  /**
   * Kept fixed so a serialized exception still deserializes after the class is recompiled.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed
   */
  public DeleteFailedException(String message) {
    super(message);
  }

  /**
   * @param message what failed
   * @param cause   the underlying error
   */
  public DeleteFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
