package com.obvavik.ai.embedding.store;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.StoreType;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.base.health.HealthCheckAction;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.EnumMap;
import java.util.List;

/**
 * Provides the vector/embedding store implementations for a storage type.
 *
 * <p>A provider owns both concerns that must stay together for a given storage type: the
 * LangChain4j {@link EmbeddingStore} used for search and upserts, and the
 * {@link ManifestStore} used for crawl/reconciliation.</p>
 */
public interface VectorStoreProvider {

  /**
   * @return storage type handled by this provider
   */
  StoreType type();

  /**
   * Create embedding stores for configured collections.
   *
   * @param config global AI configuration
   * @return configured embedding stores keyed by collection
   */
  EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> embeddingStores(AIConfig config);

  /**
   * Create the crawl manifest store for this provider.
   *
   * @param config global AI configuration
   * @return manifest store
   */
  ManifestStore manifestStore(AIConfig config);

  /**
   * Create administrative helpers for provider-native collection management.
   *
   * @param config global AI configuration
   * @return admin helper
   */
  VectorStoreAdmin admin(AIConfig config);

  /**
   * Register provider-specific health checks.
   *
   * @param config global AI configuration
   * @return health checks to register
   */
  List<HealthCheckAction> healthChecks(AIConfig config);
}
