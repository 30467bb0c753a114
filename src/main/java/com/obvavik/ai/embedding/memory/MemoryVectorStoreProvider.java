/*
 * Supplies the in-memory backend: one InMemoryEmbeddingStore per EmbeddingCollection, a
 * MemoryManifestStore, and an admin view over those stores. State lives in static fields shared
 * through the single INSTANCE, so admin returns a working MemoryAdmin only after embeddingStores
 * has run, and each embeddingStores call replaces the stores that later admin calls see. The
 * manifest is reused while the configured StoreConfig stays equal and is recreated when it
 * changes. MemoryAdmin reads segments out of the stores reflectively, then filters them by their
 * group_id, uriid, doc_type and mediatype metadata to count, facet and page them. No health checks
 * are reported.
 */
package com.obvavik.ai.embedding.memory;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.StoreConfig;
import com.obvavik.ai.config.StoreType;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.store.EmbeddingFilter;
import com.obvavik.ai.embedding.store.ManifestStore;
import com.obvavik.ai.embedding.store.VectorStoreAdmin;
import com.obvavik.ai.embedding.store.VectorStoreProvider;
import com.obvavik.ai.search.EmbeddingHit;
import com.obvavik.base.health.HealthCheckAction;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

public final class MemoryVectorStoreProvider implements VectorStoreProvider {

  public static final MemoryVectorStoreProvider INSTANCE = new MemoryVectorStoreProvider();

  /**
   * The config seen on the last manifestStore call, compared on the next call to decide whether
   * the cached manifest still applies.
   */
  private static @Nullable StoreConfig currentStore = null;
  private static @Nullable MemoryManifestStore currentManifest = null;
  /**
   * Stores from the latest embeddingStores call; this stays null until that call, and admin checks
   * for that.
   */
  private static @Nullable EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> currentStores = null;

  private MemoryVectorStoreProvider() {
  }

  @Override
  public StoreType type() {
    return StoreType.MEMORY;
  }

  @Override
  public EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> embeddingStores(AIConfig config) {
    var stores = new EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>>(EmbeddingCollection.class);
    // Each call makes fresh empty stores, so vectors added to the previous stores are not carried
    // over.
    for (var collection : EmbeddingCollection.values())
      stores.put(collection, new InMemoryEmbeddingStore<>());
    currentStores = stores;
    return stores;
  }

  @Override
  public synchronized ManifestStore manifestStore(AIConfig config) {
    var store = config.getStore();
    // StoreConfig equality decides reuse: two calls with equal store configs return the same
    // manifest and its entries, while a different config starts an empty one. The synchronized
    // method keeps two concurrent first calls from creating two manifests.
    if (!store.equals(currentStore) || currentManifest == null) {
      currentManifest = new MemoryManifestStore();
      currentStore = store;
    }
    return currentManifest;
  }

  @Override
  public VectorStoreAdmin admin(AIConfig config) {
    // The static field is read once into a local, so the null check and the constructor see the
    // same map.
    var stores = currentStores;
    // Before any embeddingStores call, the anonymous admin relies entirely on the interface's
    // default methods.
    return stores == null ? new VectorStoreAdmin() {} : new MemoryAdmin(stores);
  }

  @Override
  public List<HealthCheckAction> healthChecks(AIConfig config) {
    return List.of();
  }

  private static final class MemoryAdmin implements VectorStoreAdmin {

    /**
     * This is the same map instance that embeddingStores returned, so segments added to those
     * stores later are visible here.
     */
    private final EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> stores;

    private MemoryAdmin(EnumMap<EmbeddingCollection, EmbeddingStore<TextSegment>> stores) {
      this.stores = Objects.requireNonNull(stores);
    }

    @Override
    public Map<String, Long> facets(EmbeddingCollection collection, String field, EmbeddingFilter filter) {
      var store = stores.get(collection);
      // A collection whose store is not an InMemoryEmbeddingStore yields an empty facet map.
      if (store instanceof InMemoryEmbeddingStore<?> memory) {
        var out = new TreeMap<String, Long>();
        for (var segment : textSegments(memory)) {
          if (matches(segment, filter)) {
            var value = fieldValue(segment, field);
            // Segments lacking the field are not counted. The TreeMap orders facet values as
            // strings, so group id "10" sorts before "9".
            if (value != null)
              out.merge(value, 1L, Long::sum);
          }
        }
        return out;
      }
      return Map.of();
    }

    @Override
    public List<EmbeddingHit> listEmbeddings(EmbeddingCollection collection, @Nullable Long groupId, @Nullable Long uriId,
                                             int offset, int limit) {
      return listEmbeddings(collection, new EmbeddingFilter(groupId, uriId, null, null), offset, limit);
    }

    @Override
    public List<EmbeddingHit> listEmbeddings(EmbeddingCollection collection, EmbeddingFilter filter, int offset, int limit) {
      if (limit <= 0)
        return List.of();
      var store = stores.get(collection);
      if (store instanceof InMemoryEmbeddingStore<?> memory) {
        // Sorting by the metadata key keeps paging stable, and segments without a key sort first
        // as empty strings. Each hit carries a score of 0 because no query similarity is computed
        // here.
        return textSegments(memory).stream()
            .filter(segment -> matches(segment, filter))
            .sorted(Comparator.comparing(MemoryAdmin::key))
            .skip(Math.max(0, offset))
            .limit(limit)
            .map(segment -> EmbeddingHit.fromTextSegment(segment, 0d))
            .toList();
      }
      return List.of();
    }

    @Override
    public long countEmbeddings(EmbeddingCollection collection, EmbeddingFilter filter) {
      var store = stores.get(collection);
      if (store instanceof InMemoryEmbeddingStore<?> memory) {
        return textSegments(memory).stream()
            .filter(segment -> matches(segment, filter))
            .count();
      }
      return 0L;
    }

    private static boolean matches(TextSegment segment, EmbeddingFilter filter) {
      // A null filter field matches anything, and a set field requires equal metadata, so a
      // segment without group_id fails any filter that names a groupId.
      var actualGroup = segment.metadata().getLong("group_id");
      var actualUri = segment.metadata().getLong("uriid");
      var actualDocType = segment.metadata().getString("doc_type");
      var actualMediaType = segment.metadata().getString("mediatype");
      return (filter.groupId() == null || filter.groupId().equals(actualGroup))
          && (filter.uriId() == null || filter.uriId().equals(actualUri))
          && (filter.docType() == null || filter.docType().equals(actualDocType))
          && (filter.mediaType() == null || filter.mediaType().equals(actualMediaType));
    }

    private static @Nullable String fieldValue(TextSegment segment, String field) {
      // group_id and uriid are read as longs, the same way matches reads them, and then turned
      // into text; any other field name is read as a string.
      Object value = switch (field) {
        case "group_id" -> segment.metadata().getLong(field);
        case "uriid" -> segment.metadata().getLong(field);
        default -> segment.metadata().getString(field);
      };
      return value == null ? null : value.toString();
    }

    private static String key(TextSegment segment) {
      return Objects.toString(segment.metadata().getString("key"), "");
    }

    // The in-memory store exposes no listing API, so its private entries are read reflectively
    private static List<TextSegment> textSegments(InMemoryEmbeddingStore<?> store) {
      try {
        var entriesField = InMemoryEmbeddingStore.class.getDeclaredField("entries");
        entriesField.setAccessible(true);
        // The entries field holds the store's list. Each element's embedded payload is extracted,
        // and payloads that are not TextSegments are dropped.
        var entries = (List<?>) entriesField.get(store);
        return entries.stream()
            .map(MemoryAdmin::textSegment)
            .filter(Objects::nonNull)
            .toList();
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException("Unable to list in-memory embeddings", ex);
      }
    }

    private static @Nullable TextSegment textSegment(Object entry) {
      try {
        // The field is looked up on the element's runtime class; if it is missing or cannot be
        // read, the whole listing fails with IllegalStateException.
        var embeddedField = entry.getClass().getDeclaredField("embedded");
        embeddedField.setAccessible(true);
        var embedded = embeddedField.get(entry);
        return embedded instanceof TextSegment segment ? segment : null;
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException("Unable to read in-memory embedding entry", ex);
      }
    }
  }
}
