/*
 * Holds optional criteria for selecting manifest entries. A null field places no restriction, and
 * matches accepts an entry only when it passes every criterion that is set.
 */
package com.obvavik.ai.embedding.store;

import java.time.LocalDateTime;

import org.jspecify.annotations.Nullable;

/**
 * Filters for manifest listing and facet operations.
 */
public record ManifestFilter(ManifestStore.@Nullable State status,
                             @Nullable Long groupId,
                             @Nullable LocalDateTime lastModifiedSince,
                             @Nullable LocalDateTime updatedSince) {

  public static final ManifestFilter ALL = new ManifestFilter(null, null, null, null);

  public boolean matches(ManifestEntry entry) {
    if (this.status != null && entry.state() != this.status) {
      return false;
    }
    if (this.groupId != null && !this.groupId.equals(entry.groupId())) {
      return false;
    }
    // Both date bounds are inclusive. For example, an entry whose lastModified or updated equals
    // the bound passes, because isBefore is false for equal times.
    if (this.lastModifiedSince != null && entry.lastModified().isBefore(this.lastModifiedSince)) {
      return false;
    }
    return this.updatedSince == null || !entry.updated().isBefore(this.updatedSince);
  }

}
