/*
 * Supplies Qdrant-backed embedding stores, a manifest store, an admin facade and two health
 * checks, each built from the store settings of an AIConfig. Every collection whose modality has
 * an embedding config gets a Qdrant store named by the collection id, and every other collection
 * gets a NoneStore. The admin facade builds a new QdrantManager for each operation. Its
 * collection-info results are held in static state shared by all admin instances and reused for
 * five seconds.
 */
package com.obvavik.ai.embedding.qdrant;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.StoreConfig;
import com.obvavik.ai.config.StoreType;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingException;
import com.obvavik.ai.embedding.none.NoneStore;
import com.obvavik.ai.embedding.store.EmbeddingFilter;
import com.obvavik.ai.embedding.store.ManifestStore;
import com.obvavik.ai.embedding.store.VectorCollectionInfo;
import com.obvavik.ai.embedding.store.VectorStoreAdmin;
import com.obvavik.ai.embedding.store.VectorStoreProvider;
import com.obvavik.ai.search.EmbeddingHit;
import com.obvavik.base.health.HealthCheckAction;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.qdrant.QdrantEmbeddingStore;

import io.qdrant.client.QdrantClient;
import io.qdrant.client.grpc.Collections;

import java.time.Duration;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link VectorStoreProvider} backed by a Qdrant server.
 *
 * <p>Provides one {@link QdrantEmbeddingStore} per enabled collection, using the
 * {@link QdrantClient} of a {@link QdrantManager}. Collections whose embedding model
 * has not been configured are stored as {@link NoneStore} instances. An admin facade
 * exposes collection operations through {@link QdrantManager}.
 */
public final class QdrantVectorStoreProvider implements VectorStoreProvider {

  /**
   * The shared Qdrant provider instance.
   */
  public static final QdrantVectorStoreProvider INSTANCE = new QdrantVectorStoreProvider();

  private static final Logger LOGGER = LoggerFactory.getLogger(QdrantVectorStoreProvider.class);

  /**
   * Cache lifetime in milliseconds: if the cache was filled at 8,000, a call at 12,000 reuses it
   * (4,000 < 5,000) and a call at 13,000 fetches again.
   */
  private static final long STORE_INFO_CACHE_TTL_MS = 5_000L;
  /**
   * Upper bound on the wait for each collection's info request, so one slow collection cannot
   * stall the whole refresh.
   */
  private static final Duration STORE_INFO_TIMEOUT = Duration.ofSeconds(1);

  /**
   * Time of the last cache fill; starting at 0 makes the first call always miss, since the current
   * time minus 0 far exceeds the lifetime.
   */
  private static final AtomicLong STORE_INFO_CACHE_AT = new AtomicLong(0L);
  /**
   * Volatile and immutable once published, so readers on any thread see a complete snapshot
   * without locking.
   */
  private static volatile Map<EmbeddingCollection, VectorCollectionInfo> storeInfoCache = Map.of();

  private QdrantVectorStoreProvider() {}

  /**
   * {@inheritDoc}
   */
  @Override
  public StoreType type() {
    return StoreType.QDRANT;
  }

  /**
   * {@inheritDoc}
   *
   * <p>Side effect: ensures each enabled collection exists on the server.
   */
  @Override
  public EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> embeddingStores(AIConfig config) {
    // A manager is created for each call, and its one client is passed to every Qdrant store built
    // in the loop below.
    QdrantManager manager = QdrantManager.newInstance(config.getStore());
    QdrantClient client = manager.getClient();
    EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> stores = new EnumMap<>(EmbeddingCollection.class);
    for (EmbeddingCollection collection : EmbeddingCollection.values()) {
      // A null config means no model is set for this collection's modality, so nothing can be
      // embedded into it.
      EmbeddingConfig ec = config.getEmbeddingConfig(collection.modality());
      if (ec == null) {
        // No model configured for this modality
        stores.put(collection, new NoneStore());
      } else {
        QdrantEmbeddingStore store = QdrantEmbeddingStore.builder()
            .client(client)
            .collectionName(collection.toId())
            .build();
        // The store is added before the collection is checked, so a failure to create the
        // collection is only logged and the store still stays in the map.
        stores.put(collection, store);
        try {
          manager.ensureCollectionExists(collection, ec);
        } catch (EmbeddingException ex) {
          LOGGER.error("Unable to ensure embedding collection {} exists", collection, ex);
        }
      }
    }
    return stores;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ManifestStore manifestStore(AIConfig config) {
    // Uses the client from the static QdrantManager lookup rather than a new manager instance.
    return new QdrantManifestStore(QdrantManager.getClient(config.getStore()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VectorStoreAdmin admin(AIConfig config) {
    return new QdrantAdmin(config.getStore());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<HealthCheckAction> healthChecks(AIConfig config) {
    StoreConfig store = config.getStore();
    return List.of(new QdrantStoreCheck(store), new QdrantCollectionsCheck(store));
  }

  /**
   * Keeps only the store config; each operation builds a fresh QdrantManager, so the static info
   * cache is the only state kept between calls.
   */
  private static final class QdrantAdmin implements VectorStoreAdmin {

    private final StoreConfig config;

    private QdrantAdmin(StoreConfig config) {
      this.config = config;
    }

    @Override
    public void ensureCollectionExists(EmbeddingCollection collection, EmbeddingConfig config) throws EmbeddingException {
      QdrantManager.newInstance(this.config).ensureCollectionExists(collection, config);
    }

    @Override
    public boolean checkCollectionExists(EmbeddingCollection collection) throws EmbeddingException {
      return QdrantManager.newInstance(this.config).checkCollectionExists(collection);
    }

    @Override
    public void deleteCollection(EmbeddingCollection collection) throws EmbeddingException {
      QdrantManager.newInstance(this.config).deleteCollection(collection);
    }

    @Override
    public Map<String, Long> facetsByGroupName(EmbeddingCollection collection) {
      return QdrantManager.newInstance(this.config).facetsByGroupName(collection);
    }

    @Override
    public Map<String, Long> facets(EmbeddingCollection collection, String field, EmbeddingFilter filter) {
      return QdrantManager.newInstance(this.config).facets(collection, field, filter);
    }

    @Override
    public List<EmbeddingHit> listEmbeddings(EmbeddingCollection collection,
                                             @Nullable Long groupId,
                                             @Nullable Long uriId, int offset, int limit) {
      return QdrantManager.newInstance(this.config).listEmbeddings(collection, groupId, uriId, offset, limit);
    }

    @Override
    public List<EmbeddingHit> listEmbeddings(EmbeddingCollection collection,
                                             EmbeddingFilter filter, int offset, int limit) {
      return QdrantManager.newInstance(this.config).listEmbeddings(collection, filter, offset, limit);
    }

    @Override
    public long countEmbeddings(EmbeddingCollection collection, EmbeddingFilter filter) {
      return QdrantManager.newInstance(this.config).countEmbeddings(collection, filter);
    }

    @Override
    public Map<EmbeddingCollection, VectorCollectionInfo> collectionInfo(AIConfig config) {
      long now = System.currentTimeMillis();
      long cachedAt = STORE_INFO_CACHE_AT.get();
      // Two callers arriving after expiry may both fetch, and the later write wins; each still
      // returns a full map.
      if (now - cachedAt < STORE_INFO_CACHE_TTL_MS) {
        return storeInfoCache;
      }
      QdrantClient client = QdrantManager.getClient(this.config);
      // The AIConfig parameter decides which collections are listed, while the stored StoreConfig
      // decides which server is asked.
      Map<EmbeddingCollection, @Nullable VectorCollectionInfo> collectionInfoMap = new EnumMap<>(EmbeddingCollection.class);
      for (EmbeddingCollection collection : EmbeddingCollection.values()) {
        EmbeddingConfig ec = config.getEmbeddingConfig(collection.modality());
        if (ec != null) {
          // Starts as UNKNOWN so a failed or timed-out request still records an entry through the
          // finally block; collections without a model are left out of the map entirely.
          VectorCollectionInfo info = VectorCollectionInfo.UNKNOWN;
          try {
            info = toInfo(QdrantFutures.await(client.getCollectionInfoAsync(collection.toId()),
                "Get Qdrant collection info for " + collection.toId(),
                STORE_INFO_TIMEOUT));
          } catch (QdrantFutures.QdrantOperationException ex) {
            LOGGER.warn("Unable to get collection info for {}", collection, ex);
          } finally {
            collectionInfoMap.put(collection, info);
          }
        }
      }
      // The map is written before the timestamp, so a reader that sees the new timestamp also sees
      // the new map.
      storeInfoCache = Map.copyOf(collectionInfoMap);
      STORE_INFO_CACHE_AT.set(now);
      return storeInfoCache;
    }

    private static VectorCollectionInfo toInfo(Collections.@Nullable CollectionInfo info) {
      if (info == null) {
        return VectorCollectionInfo.UNKNOWN;
      }
      // Lowercases the status enum name, so a GREEN status becomes "green", and pairs it with the
      // point count.
      return new VectorCollectionInfo(info.getStatus().toString().toLowerCase(),
          info.getPointsCount());
    }
  }
}
