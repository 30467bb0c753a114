/*
 * Groups the matching chunks of one document under a single document score. Everything describing
 * the document itself (path, title, media type, modification time, group) is read from the first
 * chunk, so callers must supply the chunks best-first and non-empty. print writes those document
 * fields once, followed by a trimmed view of every chunk.
 */
package com.obvavik.ai.search;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.time.LocalDateTime;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A document with its score and its matching chunks, the first chunk being the best one.
 */
public final class RankedDocument implements UniversallyPrintable {
  private final String docKey;
  private final double docScore;
  private final List<EmbeddingHit> sortedChunks; // expected sorted best-first

  public RankedDocument(String docKey, double docScore, List<EmbeddingHit> sortedChunks) {
    this.docKey = docKey;
    this.docScore = docScore;
    // List.copyOf makes an unmodifiable copy and rejects null elements, so later changes to the
    // caller's list do not affect this document.
    this.sortedChunks = List.copyOf(sortedChunks);
  }

  /**
   * Builds a one-chunk document whose score is that chunk's own score.
   */
  public static RankedDocument fromContent(EmbeddingHit hit) {
    return new RankedDocument(hit.docKey(), hit.score(), List.of(hit));
  }

  public String docKey() {
    return docKey;
  }

  public @Nullable Long groupId() {
    return bestChunk().groupId();
  }

  public @Nullable String groupName() {
    return bestChunk().groupName();
  }

  public double docScore() { return docScore; }

  public List<EmbeddingHit> chunks() { return sortedChunks; }

  /**
   * getFirst throws NoSuchElementException when the document was built with an empty chunk list,
   * and every accessor that delegates to the best chunk would hit it.
   */
  public EmbeddingHit bestChunk() {
    return sortedChunks.getFirst();
  }

  public @Nullable Long uriid() {
    return bestChunk().uriid();
  }

  public String title() {
    return bestChunk().docTitle();
  }

  public String path() {
    return bestChunk().path();
  }

  public String mediaType() {
    return bestChunk().mediatype();
  }

  public LocalDateTime modified() {
    return bestChunk().modified();
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("document");
    out.field("key", docKey);
    out.field("score", docScore);
    out.field("doc-key", docKey);
    out.field("path", path());
    out.field("title", title());
    out.field("modified", modified().toString());
    out.field("mediatype", bestChunk().mediatype());
    Long uriid = bestChunk().uriid();
    Long groupId = bestChunk().groupId();
    String groupName = bestChunk().groupName();
    // Optional values are skipped when null instead of being written.
    if (uriid != null) {
      out.field("uriid", uriid.longValue());
    }
    if (groupId != null) {
      out.field("group-id", groupId.longValue());
    }
    if (groupName != null) {
      out.field("group-name", groupName);
    }

    // Each chunk carries only its own score, identity, position and text; the document-level
    // fields were already written once above.
    out.startCollection("embeddings");
    for (EmbeddingHit hit : sortedChunks) {
      out.startObject("embedding");
      out.field("score", hit.score());
      out.field("id", hit.id().toString());
      out.field("key", hit.key());
      out.field("fragment", hit.fragment());
      out.field("sequence", hit.sequence());
      out.field("text", hit.text());
      out.endObject();
    }
    out.endCollection();

    out.endObject();
  }
}
