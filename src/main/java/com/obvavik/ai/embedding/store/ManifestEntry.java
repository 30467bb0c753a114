package com.obvavik.ai.embedding.store;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.time.LocalDateTime;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Represents an entry in the manifest store
 *
 * @param docKey       Document / embeddable cache key
 * @param uriid        URI id (PSML)
 * @param groupId      Group id (PSML)
 * @param state        Embedding state
 * @param error        Error message detail (where applicable)
 * @param lastModified Last modified date of the source document
 * @param updated      The date and time when this record was updated
 */
public record ManifestEntry(
    String docKey,
    @Nullable Long uriid,
    @Nullable Long groupId,
    ManifestStore.State state,
    @Nullable String error,
    LocalDateTime lastModified,
    LocalDateTime updated)
    implements UniversallyPrintable {

  /**
   * Only docKey, state and the two timestamps are required. The ids and error may be null.
   */
  public ManifestEntry {
    Objects.requireNonNull(docKey);
    Objects.requireNonNull(state);
    Objects.requireNonNull(lastModified);
    Objects.requireNonNull(updated);
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("manifest-entry");
    out.field("doc-key", docKey);
    // The state is written in lower case, e.g. "pending".
    out.field("state", state.name().toLowerCase());
    out.field("last-modified", lastModified.toString());
    out.field("updated", updated.toString());
    if (uriid != null) {
      out.field("uriid", uriid.longValue());
    }
    if (groupId != null) {
      out.field("group-id", groupId.longValue());
    }
    // Blank errors are omitted, the same as null.
    if (error != null && !error.isBlank()) {
      out.field("error", error);
    }
    out.endObject();
  }
}
