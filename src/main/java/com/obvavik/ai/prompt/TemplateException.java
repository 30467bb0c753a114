package com.obvavik.ai.prompt;

/**
 * An exception indicating problem with the construction of a template.
 *
 */
public class TemplateException extends RuntimeException {

  /**
   * Creates a new template exception.
   *
   * @param message the message.
   */
  public TemplateException(String message) {
    // Unchecked, so callers are not forced to declare it.
    super(message);
  }
}
