package com.obvavik.xref;

/**
 * Thrown when the cross-references of a document cannot be resolved or stored.
 */
public final class XRefException extends Exception {

  /**
   * Fixed serial version; change it only when the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  /** @param message What went wrong */
  public XRefException(String message) {
    super(message);
  }

  /**
   * @param message What went wrong
   * @param cause   Why
   */
  public XRefException(String message, Throwable cause) {
    super(message, cause);
  }
}
