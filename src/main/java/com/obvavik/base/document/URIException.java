package com.obvavik.base.document;

import com.obvavik.base.FoundationException;

/**
 * Thrown when the content of a URI cannot be reached: an external URL where a document of this
 * server is needed, a file that cannot be read.
 */
public class URIException extends FoundationException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What failed.
   */
  public URIException(String message) {
    super(message);
  }

  /**
   * @param message What failed.
   * @param cause   The underlying error.
   */
  public URIException(String message, Throwable cause) {
    // Keeping the cause lets the original read or access failure appear in the stack trace.
    super(message, cause);
  }

}
