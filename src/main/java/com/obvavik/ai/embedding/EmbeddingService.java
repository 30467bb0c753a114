/*
 * Keeps the DOCUMENTS collection of the vector store in step with one document at a time. process
 * resolves the document's content: a reader leads to chunking, embedding and replacement of that
 * document's chunks, while a null reader removes every chunk tagged with its doc_key and marks it
 * deleted in the manifest. generate turns the PSML content into text segments with filtering
 * metadata, and storeEmbeddings embeds them in one batch, falling back to one call per segment
 * when the batch fails. The manifest is marked ready or in error after each attempt, except when
 * an interruption ends the work early.
 */
package com.obvavik.ai.embedding;

import com.obvavik.ai.data.FragmentChunk;
import com.obvavik.ai.data.PSMLFragmentChunker;
import com.obvavik.ai.embedding.store.ManifestStore;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for processing embeddings for PSML documents.
 *
 * <p>This service coordinates embedding operations for PSML documents,
 * handling both embedding and unembedding workflows.
 */
public final class EmbeddingService {

  /** Logger for debugging and error reporting. */
  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingService.class);

  /**
   * Handles embedding processing for the specified document.
   *
   * @param doc the document information
   */
  public void process(Embeddable doc) {
    LOGGER.debug("Processing embeddings for: {}", doc);

    // The runtime is fetched on every call, so a runtime replaced by EmbeddingRuntime.reset is
    // used from the next document on.
    EmbeddingRuntime runtime = EmbeddingRuntime.getInstance();

    EmbeddingManager manager = runtime.manager();
    EmbeddingCollection collection = EmbeddingCollection.DOCUMENTS;
    EmbeddingStore<TextSegment> store = manager.getEmbeddingStore(collection);
    ManifestStore manifest = runtime.manifestStore();
    // Resolve content of the document based on its source
    try (Reader r = doc.resolve()) {
      // The shown Embeddable implementations return null when the help file is missing or the URI
      // is deleted, ignored or not PSML, so null is treated as a removal.
      if (r != null) {
        storeEmbeddings(doc, r, manager, store, manifest);
      } else {
        removeEmbeddings(doc, store, manifest);
      }
    } catch (IOException | EmbeddingException ex) {
      // Failures are only logged, so process never propagates IOException or EmbeddingException to
      // its caller.
      LOGGER.error("Unable to load embeddings for document {}", doc, ex);
    }
  }

  private void storeEmbeddings(Embeddable doc, Reader r, EmbeddingManager manager,
                               EmbeddingStore<TextSegment> store, ManifestStore manifest)
      throws EmbeddingException {

    List<TextSegment> segments;

    // Generate chunks from document content
    try {
      segments = generate(doc, r);
    } catch (EmbeddingException ex) {
      // The manifest records the chunking failure before rethrowing, so the document is not left
      // in its earlier state when process logs the error.
      manifest.markError(doc, "Unable to generate chunks from document");
      throw ex;
    }

    LOGGER.debug("Generating embeddings for {}", doc);

    // Use the manager's embedding model
    EmbeddingModel model = manager.getEmbeddingModel();

    // An empty result still clears old chunks and counts as ready, so a document emptied of
    // content leaves no stale vectors.
    if (segments.isEmpty()) {
      store.removeAll(new MetadataFilterBuilder("doc_key").isEqualTo(doc.getKey()));
      manifest.markReady(doc);
      LOGGER.debug("Document {} produced no chunks; removed existing embeddings.", doc);
      return;
    }

    try {
      Response<List<Embedding>> response = model.embedAll(segments);
      List<Embedding> embeddings = response.content();
      List<String> ids = segmentIds(segments);

      // The count is checked before any removal, so a mismatch leaves the stored chunks untouched;
      // the exception is caught below and triggers the per-segment fallback, as does a missing id
      // from segmentIds.
      if (embeddings.size() != segments.size()) {
        throw new EmbeddingException("Embedding model returned " + embeddings.size() + " embeddings for " + segments.size() + " segments");
      }

      // Removing by doc_key before adding drops chunks for fragments that no longer exist, not
      // only those whose ids are about to be rewritten.
      store.removeAll(new MetadataFilterBuilder("doc_key").isEqualTo(doc.getKey()));
      store.addAll(ids, embeddings, segments);
      manifest.markReady(doc);
      LOGGER.debug("Successfully stored {} chunks with metadata.", embeddings.size());
    } catch (Exception ex) {
      // On interruption nothing has been removed or stored yet and the manifest is not updated;
      // the interrupt flag is restored for the caller.
      if (wasInterrupted(ex)) {
        LOGGER.warn("Embedding interrupted before it could be stored: {}", ex.getMessage());
        Thread.currentThread().interrupt();
        return;
      }
      LOGGER.debug("Error trying to embed all at once, trying one chunk at a time");
      // If the whole document fails, try chunk by chunk so permanent chunk failures do not block the whole document.
      store.removeAll(new MetadataFilterBuilder("doc_key").isEqualTo(doc.getKey()));
      // From here old chunks are already gone, so a partial outcome leaves exactly the segments
      // that embedded successfully.
      int failures = 0;
      int stored = 0;
      for (TextSegment segment : segments) {
        try {
          Response<Embedding> response = model.embed(segment);
          store.addAll(List.of(segmentId(segment)), List.of(response.content()), List.of(segment));
          stored++;
        } catch (Exception e) {
          if (wasInterrupted(e)) {
            // Chunks stored before the interruption stay in the store while the manifest keeps its
            // previous state.
            LOGGER.warn("Embedding interrupted after storing {} of {} chunks for {}", stored, segments.size(), doc);
            Thread.currentThread().interrupt();
            return;
          }
          failures++;
          LOGGER.error("Unable to process {} {}: {}", doc.getPath(), segment.metadata().getUUID("id"), e.getMessage());
          // Rough size hint: splitting on non-word runs counts words, so "hello, world" gives 2.
          LOGGER.error("{} chars  ~{} tokens", segment.text().length(), segment.text().split("\\W+").length);
        }
      }
      if (failures == 0) {
        manifest.markReady(doc);
        LOGGER.debug("Successfully stored {} chunks with metadata using individual embedding calls.", stored);
      } else {
        // For example 2 failures out of 10 segments records "Unable to process 2 of 10 chunks".
        manifest.markError(doc, "Unable to process " + failures + " of " + segments.size() + " chunks");
      }
    }
  }

  private static List<String> segmentIds(List<TextSegment> segments) throws EmbeddingException {
    List<String> ids = new ArrayList<>(segments.size());
    for (TextSegment segment : segments) {
      ids.add(segmentId(segment));
    }
    return ids;
  }

  /**
   * The id metadata is set by generate; a segment without it cannot be keyed in the store and
   * fails with EmbeddingException.
   */
  private static String segmentId(TextSegment segment) throws EmbeddingException {
    UUID id = segment.metadata().getUUID("id");
    if (id == null) {
      throw new EmbeddingException("Text segment is missing embedding id metadata");
    }
    return id.toString();
  }

  private void removeEmbeddings(Embeddable doc, EmbeddingStore<TextSegment> store, ManifestStore manifest) {
    store.removeAll(new MetadataFilterBuilder("doc_key").isEqualTo(doc.getKey()));
    LOGGER.debug("Removed chunks with metadata from {}", doc.getKey());
    manifest.markDeleted(doc);
  }

  /**
   * Splits document content into chunks with contextual metadata for embedding.
   *
   * @param doc the document item
   * @param r the document reader
   * @return list of contextual chunks
   * @throws EmbeddingException if embedding fails
   */
  private List<TextSegment> generate(Embeddable doc, Reader r) throws EmbeddingException {
    try {
      PSMLFragmentChunker splitter = new PSMLFragmentChunker();
      List<FragmentChunk> chunks = splitter.process(r);
      // uriid is null for documents with no URI, such as help articles, which changes both the id
      // scheme and whether uriid metadata is written.
      Long uriid = doc.getUriid();
      long groupid = doc.getGroupid();
      String groupName = doc.getGroupName();
      // === Convert to TextSegments for LangChain4j embedding ===
      List<TextSegment> segmentsToEmbed = new ArrayList<>();

      for (FragmentChunk chunk : chunks) {
        Metadata metadata = new Metadata();
        // Essential metadata for filtering and retrieval
        UUID id = toUUID(doc, chunk.fragmentId(), chunk.sequence());
        String docKey = doc.getKey();
        metadata.put("id", id);
        // Composite key of document, fragment and sequence, for example key "d", fragment "f2" and
        // sequence 3 give "d:f2:3".
        metadata.put("key", docKey + ":" + chunk.fragmentId() + ":" + chunk.sequence());
        metadata.put("doc_key", docKey);
        metadata.put("fragment", chunk.fragmentId());
        metadata.put("sequence", chunk.sequence());

        // Get metadata information from the embeddable source object to enable filtering by groups and URI

        metadata.put("path", doc.getPath());
        metadata.put("mediatype", doc.getMediatype());
        metadata.put("doc_title", doc.getDocumentTitle());
        metadata.put("doc_type", doc.getDocumentType());
        metadata.put("modified", doc.getLastModified().toString());
        // Stored as 1 or 0 rather than a boolean.
        metadata.put("is_help", doc.isHelp() ? 1 : 0);
        if (uriid != null) {
          metadata.put("uriid", uriid.longValue());
        }
        metadata.put("group_id", groupid);
        metadata.put("group_name", groupName);

        TextSegment segment = TextSegment.from(chunk.text(), metadata);
        segmentsToEmbed.add(segment);
      }
      return segmentsToEmbed;
    } catch (IOException ex) {
      // Chunker IO errors are wrapped so storeEmbeddings can mark the manifest before process logs
      // them.
      throw new EmbeddingException("Embedding failed due to IO error", ex);
    }
  }

  private static UUID toUUID(Embeddable doc, String fragmentId, int sequence) {
    Long uriid = doc.getUriid();
    Long groupid = doc.getGroupid();
    if (uriid != null) {
      // With a uriid present the group id is unboxed here, so the caller's Embeddable must supply
      // a non-null group id.
      return StableIds.toUUID(groupid.longValue(), uriid.longValue(), fragmentId, sequence);
    }
    return StableIds.toUUID(doc.getPath(), fragmentId, sequence);
  }

  private static boolean wasInterrupted(Exception ex) {
    // Walks the whole cause chain, so an InterruptedException wrapped inside, for example, the
    // IllegalStateException thrown by an embedding model still counts as an interruption.
    for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
      if (cause instanceof InterruptedException) {
        return true;
      }
    }
    return false;
  }

}
