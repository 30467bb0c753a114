package com.obvavik.base.generator;

/**
 * Thrown when a generator cannot complete its work.
 */
public class GeneratorException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What failed.
   */
  public GeneratorException(String message) {
    super(message);
  }

  /**
   * @param cause The error that stopped the generator.
   */
  public GeneratorException(Throwable cause) {
    // With only a cause, the message becomes the cause's toString(), as Throwable does.
    super(cause);
  }

  /**
   * @param message What failed.
   * @param cause   The error that stopped the generator.
   */
  public GeneratorException(String message, Throwable cause) {
    super(message, cause);
  }
}
