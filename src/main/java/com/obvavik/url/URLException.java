package com.obvavik.url;

import com.obvavik.base.FoundationException;
import com.obvavik.uri.URIErrorID;

/**
 * Handles Exceptions that can be thrown when updating an external URL.
 *
 */
public class URLException extends FoundationException {

  /**
   * As per Java <code>Exception</code>.
   *
   * @param message The error message.
   */
  public URLException(String message) {
    super(message);
    // No error ID is available for generic failures, so getError returns null for them.
    this.error = null;

  }

  private final URIErrorID error;


  /**
   * As per Java <code>Exception</code>.
   *
   * @param err     The URI error ID.
   * @param message The error message.
   */
  public URLException(URIErrorID err, String message) {
    super(message);
    this.error = err;
  }

  /**
   * Null when the exception was built without an error ID.
   */
  public URIErrorID getError() {
    return this.error;
  }

} // end of class URLException
