package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.StoreType;
import com.obvavik.ai.embedding.store.ManifestStore;
import com.obvavik.ai.embedding.store.VectorStoreAdmin;
import com.obvavik.ai.embedding.store.VectorStoreProvider;
import com.obvavik.ai.embedding.store.VectorStoreProviders;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.DisabledEmbeddingModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.EnumMap;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Lazily creates embedding resources derived from the currently configured AI settings.
 *
 * <p>These objects share the same lifecycle and can be reset together when the configuration changes.
 */
public final class EmbeddingRuntime {

  /** Current runtime for the active AI configuration. */
  private static volatile @Nullable EmbeddingRuntime instance = null;

  /** AI configuration used to create embedding resources. */
  private final AIConfig config;

  /** Vector store provider for this configuration. */
  private final VectorStoreProvider provider;

  /** Per-collection embedding stores. */
  private final EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> stores;

  /** Manifest store used to track embedding state. */
  private final ManifestStore manifestStore;

  /** Backend administration helper for whole-collection operations. */
  private final VectorStoreAdmin storeAdmin;

  /** Embedding model used to vectorise text segments. */
  private final EmbeddingModel embeddingModel;

  /** Embedding manager containing all configured stores and the embedding model. */
  private final EmbeddingManager manager;

  /**
   * Creates resources for the supplied AI configuration.
   *
   * @param config the AI configuration
   */
  EmbeddingRuntime(AIConfig config) {
    this.config = Objects.requireNonNull(config);
    // When embedding is not fully configured the store type falls back to NONE, so a disabled
    // configuration never touches a real backend.
    StoreType storeType = isEmbeddingEnabled(config) ? config.getStore().type() : StoreType.NONE;
    this.provider = VectorStoreProviders.get(storeType);
    this.stores = this.provider.embeddingStores(config);
    this.manifestStore = this.provider.manifestStore(config);
    this.storeAdmin = this.provider.admin(config);
    // A disabled configuration gets a DisabledEmbeddingModel rather than null, so callers can hold
    // a model without checking the configuration first.
    this.embeddingModel = isEmbeddingEnabled(config) ? EmbeddingManager.newModel(config)
        : new DisabledEmbeddingModel();
    this.manager = new EmbeddingManager(this.stores, this.embeddingModel, this.manifestStore);
  }

  /** Returns whether the configuration is sufficient for live embedding operations. */
  private static boolean isEmbeddingEnabled(AIConfig config) {
    // All three conditions must hold; an enabled configuration with a store but no model still
    // counts as disabled.
    return config.isEnabled() && config.hasEmbeddingModel() && config.hasStore();
  }

  /**
   * Returns the runtime for the active AI configuration.
   *
   * @return the embedding runtime
   */
  public static EmbeddingRuntime getInstance() {
    // Reads the volatile field once so the null check and the returned value refer to the same
    // runtime.
    EmbeddingRuntime current = instance;
    if (current == null) {
      // Only the first caller pays for synchronisation; later calls return the cached runtime
      // without locking.
      current = reset(AIConfig.getInstance());
    }
    return current;
  }

  /**
   * Resets the runtime to a new AI configuration when the supplied configuration differs.
   *
   * @param config the AI configuration
   * @return the active runtime
   */
  public static synchronized EmbeddingRuntime reset(AIConfig config) {
    EmbeddingRuntime current = instance;
    // Configurations are compared by identity, not equality, so passing an equal but distinct
    // AIConfig still rebuilds every store, the model and the manager.
    if (current == null || current.config != config) {
      current = new EmbeddingRuntime(config);
      instance = current;
    }
    return current;
  }

  /**
   * @return the AI configuration used by this runtime
   */
  public AIConfig config() {
    return this.config;
  }

  /**
   * @return the selected vector-store provider
   */
  public VectorStoreProvider provider() {
    return this.provider;
  }

  /**
   * @return the shared embedding manager
   */
  public EmbeddingManager manager() {
    return this.manager;
  }

  /**
   * @return the shared embedding model
   */
  public EmbeddingModel embeddingModel() {
    return this.embeddingModel;
  }

  /**
   * Returns the embedding store for the specified collection.
   *
   * @param collection the requested collection
   * @return the corresponding embedding store
   */
  public EmbeddingStore<TextSegment> embeddingStore(EmbeddingCollection collection) {
    // Returns null for a collection the provider did not create a store for.
    return this.stores.get(collection);
  }

  /**
   * @return the manifest store
   */
  public ManifestStore manifestStore() {
    return this.manifestStore;
  }

  /**
   * @return the backend administration helper
   */
  public VectorStoreAdmin storeAdmin() {
    return this.storeAdmin;
  }

}
