package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;

/**
 * Thrown when an email cannot be composed or sent.
 */
public class EmailException extends FoundationException {

  /**
   * The class adds no fields to its serialized form, so this stays 1.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message What went wrong
   */
  public EmailException(String message) {
    super(message);
  }

  /**
   * @param message What went wrong
   * @param cause   The cause
   */
  public EmailException(String message, Throwable cause) {
    super(message, cause);
  }

}
