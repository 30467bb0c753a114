/*
 * Holds optional criteria for selecting embedding hits. Each null field is a wildcard, and matches
 * accepts a hit only when every non-null field equals the hit's value.
 */
package com.obvavik.ai.embedding.store;

import com.obvavik.ai.search.EmbeddingHit;

import org.jspecify.annotations.Nullable;

/**
 * Filters for vector store listing and facet operations.
 */
public record EmbeddingFilter(@Nullable Long groupId,
                              @Nullable Long uriId,
                              @Nullable String docType,
                              @Nullable String mediaType) {

  /**
   * All four fields are null, so this filter matches any hit.
   */
  public static final EmbeddingFilter ALL = new EmbeddingFilter(null, null, null, null);

  public boolean matches(EmbeddingHit hit) {
    if (this.groupId != null && !this.groupId.equals(hit.groupId())) {
      return false;
    }
    // Long.equals is used here, so a hit whose value is null fails any criterion that is set.
    if (this.uriId != null && !this.uriId.equals(hit.uriid())) {
      return false;
    }
    if (this.docType != null && !this.docType.equals(hit.docType())) {
      return false;
    }
    if (this.mediaType != null && !this.mediaType.equals(hit.mediatype())) {
      return false;
    }
    return true;
  }

}
