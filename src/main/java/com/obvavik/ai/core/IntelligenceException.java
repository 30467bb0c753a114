package com.obvavik.ai.core;

/**
 * A failure to get an answer from an AI provider.
 */
public class IntelligenceException extends RuntimeException {

  /**
   * @param message What failed.
   */
  public IntelligenceException(String message) {
    // This is a RuntimeException, so the throws clauses that name it do not force callers to catch
    // it.
    super(message);
  }

  /**
   * @param message What failed.
   * @param cause   The error of the provider's client.
   */
  public IntelligenceException(String message, Throwable cause) {
    super(message, cause);
  }

}
