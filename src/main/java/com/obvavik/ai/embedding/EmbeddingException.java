package com.obvavik.ai.embedding;

/**
 * Thrown when content cannot be scanned, chunked or embedded.
 */
public final class EmbeddingException extends Exception {

  /**
   * Exceptions are Serializable. The fixed serialVersionUID keeps their serialized form stable.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message What failed.
   */
  public EmbeddingException(String message) {
    super(message);
  }

  /**
   * @param message What failed.
   * @param cause   Why.
   */
  public EmbeddingException(String message, Throwable cause) {
    super(message, cause);
  }
}
