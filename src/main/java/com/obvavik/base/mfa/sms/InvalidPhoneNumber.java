package com.obvavik.base.mfa.sms;

/**
 * Thrown when a text is not an international phone number.
 */
public final class InvalidPhoneNumber extends Exception {

  /**
   * Kept fixed so serialized instances stay compatible.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message Why
   */
  public InvalidPhoneNumber(String message) {
    // The message holds the text as given, before separators are removed.
    super(message);
  }
}
