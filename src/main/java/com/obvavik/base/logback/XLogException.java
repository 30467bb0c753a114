package com.obvavik.base.logback;

/**
 * Thrown when the XML logs cannot be read or summarised.
 */
public final class XLogException extends Exception {

  /**
   * Fixed, as with any serializable Throwable.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param cause The cause.
   */
  public XLogException(Throwable cause) {
    // The message becomes the cause's toString(), as Throwable(Throwable) sets it.
    super(cause);
  }

  /**
   * @param message The message.
   * @param cause   The cause.
   */
  public XLogException(String message, Throwable cause) {
    super(message, cause);
  }

}
