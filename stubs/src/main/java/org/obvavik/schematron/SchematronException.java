// Small replacement of an outside library (schematron), written from its callers.
package org.obvavik.schematron;

/**
 * Thrown when a Schematron schema cannot be compiled, a document cannot be validated or SVRL
 * cannot be parsed.
 */
public final class SchematronException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What failed.
   */
  public SchematronException(String message) {
    super(message);
  }

  /**
   * @param message What failed.
   * @param cause   The cause.
   */
  public SchematronException(String message, Throwable cause) {
    super(message, cause);
  }

}
