package com.obvavik.ai.util;

/**
 * Messages of errors for the AI module's reports.
 */
public final class Errors {

  private Errors() {
  }

  /**
   * @param ex The error.
   * @return Its message followed by the messages of its causes that differ, or its class name if
   *         none has a message.
   */
  public static String formatExceptionMessage(Throwable ex) {
    StringBuilder out = new StringBuilder();
    // The loop also stops at an error that names itself as its cause.
    for (Throwable t = ex; t != null && t.getCause() != t; t = t.getCause()) {
      String message = t.getMessage();
      // A message already in the text is skipped. Wrappers often repeat their cause's message,
      // e.g. "x: y" over "y", which gives "x: y" once.
      if (message != null && !message.isBlank() && out.indexOf(message) < 0) {
        if (!out.isEmpty()) out.append(": ");
        out.append(message);
      }
    }
    return out.isEmpty() ? ex.getClass().getSimpleName() : out.toString();
  }

}
