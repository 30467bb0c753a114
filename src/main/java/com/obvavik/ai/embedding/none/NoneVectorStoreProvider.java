/*
 * Supplies the StoreType.NONE backend: a new NoneStore for each EmbeddingCollection, one shared
 * NoneManifestStore, an admin with only the interface defaults, and an empty health-check list. No
 * method reads its AIConfig argument, so the results are the same for any settings. The private
 * constructor means the shared INSTANCE is the only provider.
 */
package com.obvavik.ai.embedding.none;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.StoreType;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.store.ManifestStore;
import com.obvavik.ai.embedding.store.VectorStoreAdmin;
import com.obvavik.ai.embedding.store.VectorStoreProvider;
import com.obvavik.base.health.HealthCheckAction;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.EnumMap;
import java.util.List;

/**
 * Vector store provider that performs no real persistence and no external
 * health checks for {@link StoreType#NONE}.
 *
 * <p>Store operations and manifest operations are no-op, and the admin
 * uses the default {@link VectorStoreAdmin} behaviour.</p>
 */
public final class NoneVectorStoreProvider implements VectorStoreProvider {

    /** Shared singleton instance. */
    public static final NoneVectorStoreProvider INSTANCE = new NoneVectorStoreProvider();

    /**
     * One instance can serve every caller because NoneManifestStore holds no state.
     */
    private static final ManifestStore NONE_MANIFEST = new NoneManifestStore();

    private NoneVectorStoreProvider() {}

    @Override
    public StoreType type() {
        return StoreType.NONE;
    }

    @Override
    public EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> embeddingStores(AIConfig config) {
        EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> stores = new EnumMap<>(EmbeddingCollection.class);
        // Filling in every enum value means a lookup for any collection finds a store instead of
        // null; each call builds fresh stores.
        for (EmbeddingCollection collection : EmbeddingCollection.values()) {
            stores.put(collection, new NoneStore<>());
        }
        return stores;
    }

    @Override
    public ManifestStore manifestStore(AIConfig config) {
        return NONE_MANIFEST;
    }

    @Override
    public VectorStoreAdmin admin(AIConfig config) {
        // An anonymous subclass with an empty body, so every admin operation falls back to the
        // VectorStoreAdmin defaults.
        return new VectorStoreAdmin() {
        };
    }

    @Override
    public List<HealthCheckAction> healthChecks(AIConfig config) {
        return List.of();
    }
}
