package com.obvavik.publishapi;

/**
 * A failure of an ObvaVik operation, with a message for the user.
 */
public class ObvavikException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What failed
   */
  public ObvavikException(String message) {
    super(message);
  }

  /**
   * @param message What failed
   * @param cause   Why
   */
  public ObvavikException(String message, Throwable cause) {
    // The cause stays attached, so the underlying failure shows in the stack trace.
    super(message, cause);
  }

}
