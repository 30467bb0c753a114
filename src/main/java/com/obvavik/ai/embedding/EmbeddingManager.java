package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.ProviderType;
import com.obvavik.ai.core.Bedrock;
import com.obvavik.ai.embedding.none.NoneManifestStore;
import com.obvavik.ai.embedding.store.ManifestStore;
import com.obvavik.db.model.Group;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.DisabledEmbeddingModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.ollama.OllamaEmbeddingModel;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.content.retriever.EmbeddingStoreContentRetriever;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Objects;

/**
 * Manages embedding stores and provides convenience methods for embedding operations.
 */
public final class EmbeddingManager {

  private final EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> stores;
  private final EmbeddingModel model;
  private final ManifestStore manifestStore;

  /**
   * Without a manifest store a NoneManifestStore is used.
   */
  EmbeddingManager(EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> stores, EmbeddingModel model) {
    this(stores, model, new NoneManifestStore());
  }

  EmbeddingManager(EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> stores,
                   EmbeddingModel model,
                   ManifestStore manifestStore) {
    this.stores = Objects.requireNonNull(stores);
    this.model = Objects.requireNonNull(model);
    this.manifestStore = Objects.requireNonNull(manifestStore);
  }

  /**
   * Creates an embedding manager from the provided configuration.
   *
   * @param config the resolved AI configuration to build from.
   *
   * @return an embedding manager using the configured embedding model and store
   */
  public static EmbeddingManager newInstance(AIConfig config) {
    // Builds a separate runtime each call, so the result is not the shared instance.
    return new EmbeddingRuntime(config).manager();
  }

  /**
   * Returns the shared embedding manager using the current configuration.
   *
   * @return the embedding manager
   */
  public static EmbeddingManager getInstance() {
    return EmbeddingRuntime.getInstance().manager();
  }

  /**
   * Returns the shared embedding model used for all collections.
   *
   * @return the embedding model
   */
  public EmbeddingModel getEmbeddingModel() {
    return this.model;
  }

  /**
   * Returns the embedding store for the requested collection.
   *
   * @param collection the embedding collection to retrieve
   *
   * @return the embedding store for the collection
   */
  public EmbeddingStore<TextSegment> getEmbeddingStore(EmbeddingCollection collection) {
    // Returns null for a collection with no configured store.
    return this.stores.get(collection);
  }

  /**
   * Creates a content retriever for a specific group.
   *
   * @param group      the group to retrieve embeddings for
   * @param maxResults the maximum number of results to retrieve
   *
   * @return a content retriever configured for the group
   */
  public ContentRetriever getRetriever(Group group, int maxResults) {
    return EmbeddingStoreContentRetriever.builder()
        .embeddingStore(getEmbeddingStore(EmbeddingCollection.DOCUMENTS))
        .embeddingModel(getEmbeddingModel())
        .filter(new MetadataFilterBuilder("group_id").isEqualTo(group.getId().longValue()))
        .maxResults(maxResults)
        .build();
  }

  /**
   * Creates a content retriever for help documents.
   *
   * @param maxResults the maximum number of results to retrieve
   *
   * @return a content retriever configured for help documents
   */
  public ContentRetriever getHelpRetriever(int maxResults) {
    return EmbeddingStoreContentRetriever.builder()
            .embeddingStore(getEmbeddingStore(EmbeddingCollection.DOCUMENTS))
            .embeddingModel(getEmbeddingModel())
            .filter(new MetadataFilterBuilder("group_id").isEqualTo(-1L))
            .maxResults(maxResults)
            .build();
  }

  /**
   * Creates a content retriever for group-specific help documents.
   *
   * @param group      the group whose help should be retrieved
   * @param maxResults the maximum number of results to retrieve
   *
   * @return a content retriever for group help.
   */
  public ContentRetriever getCustomHelpRetriever(Group group, int maxResults) {
    // help group of the owner, and the system help group
    final String helpGroup = group.getOwner() + EmbeddingFields.HELP_GROUP_NAME;
    final String systemHelp = EmbeddingFields.HELP_GROUP_NAME;

    // Matches segments whose group name is either the owner's help group or the system help group.
    return EmbeddingStoreContentRetriever.builder()
            .embeddingStore(getEmbeddingStore(EmbeddingCollection.DOCUMENTS))
            .embeddingModel(getEmbeddingModel())
            .filter(new MetadataFilterBuilder(EmbeddingFields.GROUP_NAME_FIELD).isIn(helpGroup, systemHelp))
            .maxResults(maxResults)
            .build();
  }

  /**
   * Deletes all embeddings from the specified collection.
   *
   * @param collection the embedding collection to clear
   */
  public void deleteAllEmbeddings(EmbeddingCollection collection) {
    getEmbeddingStore(collection).removeAll();
    // Clears the whole manifest even though only one collection's store is emptied.
    manifestStore.clear();
  }

  /**
   * Deletes all embeddings for a specific group from the specified collection.
   *
   * @param collection the embedding collection to update
   * @param group      the group whose embeddings should be removed
   */
  public void deleteGroupEmbeddings(EmbeddingCollection collection, Group group) {
    var embeddingStore = getEmbeddingStore(collection);
    embeddingStore.removeAll(new MetadataFilterBuilder("group_id").isEqualTo(group.getId().longValue()));
  }

  /**
   * Deletes all embeddings for a specific group from the specified collection.
   *
   * @param collection the embedding collection to update
   * @param groupId    the group ID whose embeddings should be removed
   */
  public void deleteGroupEmbeddings(EmbeddingCollection collection, Long groupId) {
    var embeddingStore = getEmbeddingStore(collection);
    embeddingStore.removeAll(new MetadataFilterBuilder("group_id").isEqualTo(groupId.longValue()));
  }

  /**
   * Loads embeddings from a file into a memory-backed store for the collection.
   *
   * @param path       the file path to load from
   * @param collection the collection whose store should be replaced
   */
  @SuppressWarnings("unused")
  void loadMemoryStore(Path path, EmbeddingCollection collection) {
    EmbeddingStore<?> store = stores.get(collection);
    // Only a memory-backed store can be replaced, since the loaded store is always in memory.
    if (store instanceof InMemoryEmbeddingStore<?>) {
      stores.put(collection, InMemoryEmbeddingStore.fromFile(path));
    } else {
      throw new IllegalStateException("Cannot load embeddings into a non-memory store");
    }
  }

  static EmbeddingModel newModel(AIConfig config) {
    var embeddingConfig = config.getTextEmbeddingConfig();
    var modelId = embeddingConfig.model();
    // A blank model or provider name, or an unknown provider, yields a disabled model instead of
    // an error.
    if (modelId.isBlank() || embeddingConfig.provider().isBlank()) {
      return new DisabledEmbeddingModel();
    }
    var provider = config.getProvider(embeddingConfig.provider());
    if (provider == null) {
      return new DisabledEmbeddingModel();
    }
    var type = provider.type();

    if (type == ProviderType.OLLAMA) {
      // Without a url property, the Ollama default local address is used.
      var url = provider.getProperty("url", "http://localhost:11434");
      return OllamaEmbeddingModel.builder()
          .baseUrl(url)
          .modelName(modelId)
          .timeout(config.getTimeout())
          .maxRetries(config.getMaxRetries())
          .build();
    } else if (type == ProviderType.OPENAI) {
      var apiKey = provider.getApiKey();
      var url = provider.getProperty("url", "https://api.openai.com/v1");
      return OpenAiEmbeddingModel.builder()
          .apiKey(apiKey)
          .baseUrl(url)
          .modelName(modelId)
          .timeout(config.getTimeout())
          .maxRetries(config.getMaxRetries())
          .build();
    } else if (type == ProviderType.BEDROCK) {
      var awsConfig = Bedrock.getAwsConfig(provider);
      return new TitanEmbeddingModel(awsConfig, embeddingConfig);
    } else {
      return new DisabledEmbeddingModel();
    }
  }

}
