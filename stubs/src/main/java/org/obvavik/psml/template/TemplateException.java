// Small replacement of an outside library (psml), written from its callers.
package org.obvavik.psml.template;

/**
 * A template that cannot be processed: it is not well-formed XML or a placeholder is broken.
 */
public final class TemplateException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What is wrong, and where.
   * @param cause   The error of the parser, <code>null</code> if none.
   */
  public TemplateException(String message, Throwable cause) {
    super(message, cause);
  }
}
