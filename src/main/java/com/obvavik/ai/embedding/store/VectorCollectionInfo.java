package com.obvavik.ai.embedding.store;

/**
 * Summary information for a vector store collection.
 *
 * @param status provider-specific status string
 * @param size provider-specific vector count, or negative if unknown
 */
public record VectorCollectionInfo(String status, long size) {
  /**
   * A size of -1 marks the count as unknown.
   */
  public static final VectorCollectionInfo UNKNOWN = new VectorCollectionInfo("unknown", -1L);
}
