package com.obvavik.load.servlets;

/**
 * An upload that cannot be taken, with the HTTP status to answer.
 */
public final class UploadException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The status the caller sends along with the message, for example 409 when a file exists and
   * overwrite is off.
   */
  private final int httpCode;

  /**
   * @param httpCode The HTTP status
   * @param message  Why
   */
  public UploadException(int httpCode, String message) {
    super(message);
    this.httpCode = httpCode;
  }

  /** @return The HTTP status. */
  public int httpCode() {
    return this.httpCode;
  }

}
