// Small replacement of an outside library (ai.anthropic, the maker's Anthropic client), written from its callers.
package net.obvavik.ai.anthropic;

/**
 * The Anthropic API could not be reached or its answer could not be read.
 */
public class ClaudeException extends Exception {

  /**
   * @param message What failed.
   * @param cause   The error.
   */
  public ClaudeException(String message, Throwable cause) {
    super(message, cause);
  }

}
