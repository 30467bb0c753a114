package com.obvavik.ai.embedding;

import java.io.Reader;
import java.time.LocalDateTime;

import org.jspecify.annotations.Nullable;

/**
 * Something whose content is embedded: a PSML document of a group or a help article.
 */
public interface Embeddable {

  /** The media type of PSML, the content of documents and help articles. */
  String PSML_MEDIATYPE = "application/vnd.obvavik.psml+xml";

  /**
   * @return The key that identifies it in the stores: "group id:uri id" for a document, its path for
   *         a help article.
   */
  default String getKey() {
    Long uriid = getUriid();
    // Example: group 12 with URI 345 gives "12:345". A help article has no URI id, so its path is
    // its key.
    return uriid != null ? getGroupid() + ":" + uriid : getPath();
  }

  /**
   * @return Whether it is a help article.
   */
  boolean isHelp();

  /**
   * @return Its path.
   */
  String getPath();

  /**
   * @return The id of its URI, null for a help article.
   */
  @Nullable Long getUriid();

  /**
   * @return The id of its group, -1 for help.
   */
  Long getGroupid();

  /**
   * @return The name of its group.
   */
  String getGroupName();

  /**
   * @return Its title.
   */
  String getDocumentTitle();

  /**
   * @return Its document type.
   */
  String getDocumentType();

  /**
   * @return Its media type.
   */
  default String getMediatype() {
    // PSML unless an implementation overrides it. The media type decides which chunker is used.
    return PSML_MEDIATYPE;
  }

  /**
   * @return When it was last modified (UTC).
   */
  LocalDateTime getLastModified();

  /**
   * @return A reader of its content, or null when it is gone and its embeddings must be removed.
   * @throws EmbeddingException If the content cannot be read.
   */
  @Nullable Reader resolve() throws EmbeddingException;
}
