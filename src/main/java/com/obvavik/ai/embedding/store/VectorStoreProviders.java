package com.obvavik.ai.embedding.store;

import com.obvavik.ai.config.StoreType;
import com.obvavik.ai.embedding.memory.MemoryVectorStoreProvider;
import com.obvavik.ai.embedding.none.NoneVectorStoreProvider;
import com.obvavik.ai.embedding.qdrant.QdrantVectorStoreProvider;

/**
 * Resolves the implementation responsible for the configured vector storage type.
 */
public final class VectorStoreProviders {

  private VectorStoreProviders() {
    // utility
  }

  /**
   * @param type configured vector store type
   * @return implementation responsible for that type
   */
  public static VectorStoreProvider get(StoreType type) {
    // The switch has no default, so adding a StoreType constant makes this fail to compile until
    // it is mapped.
    return switch (type) {
      case QDRANT -> QdrantVectorStoreProvider.INSTANCE;
      case MEMORY -> MemoryVectorStoreProvider.INSTANCE;
      case NONE -> NoneVectorStoreProvider.INSTANCE;
    };
  }
}
