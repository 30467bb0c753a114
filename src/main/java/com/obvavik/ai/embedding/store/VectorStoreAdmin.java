package com.obvavik.ai.embedding.store;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingException;
import com.obvavik.ai.search.EmbeddingHit;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Optional administrative operations exposed by a vector store provider.
 *
 * <p>Implementations are intentionally best-effort. A provider can expose only the subset supported
 * by the backing store.</p>
 */
public interface VectorStoreAdmin {

  /**
   * Create the collection when the provider requires explicit setup.
   */
  default void ensureCollectionExists(final EmbeddingCollection embedding,
                              final EmbeddingConfig config) throws EmbeddingException {
    // Implementations may override this method
  }

  /**
   * @return whether the provider can currently see the configured collection
   */
  default boolean checkCollectionExists(EmbeddingCollection embeddingCollection) throws EmbeddingException {
      // By default a collection is assumed to exist, so providers without the check are never
      // treated as missing.
      return true;
  }

  /**
   * Delete the provider-native collection.
   *
   * @param embedding type of collection
   * @throws EmbeddingException if the provider cannot delete the collection
   */
  default void deleteCollection(final EmbeddingCollection embedding) throws EmbeddingException {
    // Implementations may override this method
  }

  /**
   * @param embeddingCollection Vector store embeddings collection type
   * @return facet of group names when supported by the provider
   */
  default Map<String, Long> facetsByGroupName(final EmbeddingCollection embeddingCollection) {
    return facets(embeddingCollection, "group_name", EmbeddingFilter.ALL);
  }

  /**
   * Facet embeddings by a provider-specific field.
   *
   * @param embeddingCollection type of collection
   * @param field provider-specific field
   * @param filter matching filter
   * @return facet counts when supported by the provider
   */
  default Map<String, Long> facets(final EmbeddingCollection embeddingCollection, final String field,
                           final EmbeddingFilter filter) {
    // The empty map means "unsupported", not "no data".
    return Map.of();
  }

  /**
   * @param embedding type of collection
   * @param groupId optional group filter
   * @param uriId optional URI filter
   * @param offset offset in result set
   * @param limit maximum number of entries
   * @return list of stored embeddings when supported by the provider
   */
  default List<EmbeddingHit> listEmbeddings(final EmbeddingCollection embedding,
                                    final @Nullable Long groupId, final @Nullable Long uriId,
                                    final int offset, final int limit) {
    return listEmbeddings(embedding, new EmbeddingFilter(groupId, uriId, null, null), offset, limit);
  }

  /**
   * @param embedding type of collection
   * @param filter matching filter
   * @param offset offset in result set
   * @param limit maximum number of entries
   * @return list of stored embeddings when supported by the provider
   */
  default List<EmbeddingHit> listEmbeddings(final EmbeddingCollection embedding,
                                    final EmbeddingFilter filter,
                                    final int offset, final int limit) {
    // The empty list means "unsupported", not "no data".
    return List.of();
  }

  /**
   * @param embedding type of collection
   * @param filter matching filter
   * @return exact filtered count when supported by the provider
   */
  default long countEmbeddings(final EmbeddingCollection embedding, final EmbeddingFilter filter) {
    // Zero is also returned when counting is unsupported, so it cannot be told apart from an empty
    // collection.
    return 0;
  }

  /**
   * Retrieve provider status for the configured collections.
   *
   * <p>The default implementation reports every collection with an embedding configuration as
   * available.</p>
   *
   * @param config global AI configuration
   * @return map of collection to collection info
   */
  default Map<EmbeddingCollection, VectorCollectionInfo> collectionInfo(final AIConfig config) {
    // Only collections whose modality has an embedding configuration are listed. Each is reported
    // with size 0, not a real count.
    EnumMap<EmbeddingCollection, VectorCollectionInfo> out = new EnumMap<>(EmbeddingCollection.class);
    for (EmbeddingCollection collection : EmbeddingCollection.values()) {
      if (config.getEmbeddingConfig(collection.modality()) != null) {
        out.put(collection, new VectorCollectionInfo("available", 0L));
      }
    }
    return out;
  }

}
