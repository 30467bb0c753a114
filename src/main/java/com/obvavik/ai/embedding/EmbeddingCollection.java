package com.obvavik.ai.embedding;

import com.obvavik.ai.config.Modality;

/**
 * The collections of the vector store: the chunks of documents and help, and the manifest that
 * keeps the embedding state of each document.
 */
public enum EmbeddingCollection {

  /** The text chunks of documents and help articles. */
  DOCUMENTS(Modality.TEXT, "obvavik_documents"),

  /** One point a document, holding its embedding state in its payload. */
  MANIFEST(Modality.NONE, "obvavik_manifest");

  /**
   * NONE for the manifest, whose points hold state in their payload rather than embedded text.
   */
  private final Modality modality;

  private final String id;

  EmbeddingCollection(Modality modality, String id) {
    this.modality = modality;
    // The id is the collection name in the vector store. Changing it points at a different
    // collection and leaves the existing points where they are.
    this.id = id;
  }

  /**
   * @return The modality whose embedding configuration gives this collection its model and dimension.
   */
  public Modality modality() {
    return this.modality;
  }

  /**
   * @return The name of this collection in the vector store.
   */
  public String toId() {
    return this.id;
  }
}
