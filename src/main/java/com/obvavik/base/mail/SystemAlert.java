package com.obvavik.base.mail;

/**
 * An alert about the system that is emailed to the administrators.
 *
 * @param title   The title, used as the subject of the email
 * @param message The message
 */
public record SystemAlert(String title, String message) {

  /**
   * @param title   The title, used as the subject of the email
   * @param message The message
   * @return A new alert
   */
  public static SystemAlert of(String title, String message) {
    // Same as the constructor. Nothing is checked, so either value may be null.
    return new SystemAlert(title, message);
  }

}
