/*
 * Keeps a per-document manifest of embedding state in a dedicated Qdrant collection, with one
 * point per document key, a one-element placeholder vector and all data in the payload. Writes go
 * through buildManifestPoint, which derives the point id from the key, so a later upsert for the
 * same key replaces the earlier point; the list form of markPending sends batches of 250 per
 * upsert. Reads page through the collection with scroll, turning ManifestFilter or status
 * arguments into Qdrant payload filters and mapping each payload back through toEntry. Counts and
 * per-state or per-group totals use Qdrant count and facet requests with exact counting.
 */
package com.obvavik.ai.embedding.qdrant;

import com.obvavik.ai.embedding.Embeddable;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.store.ManifestEntry;
import com.obvavik.ai.embedding.store.ManifestFilter;
import com.obvavik.ai.embedding.store.ManifestStore;
import com.obvavik.ai.embedding.store.ManifestSupport;

import io.qdrant.client.ConditionFactory;
import io.qdrant.client.PointIdFactory;
import io.qdrant.client.QdrantClient;
import io.qdrant.client.VectorsFactory;
import io.qdrant.client.grpc.Common;
import io.qdrant.client.grpc.JsonWithInt;
import io.qdrant.client.grpc.Points;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Qdrant-backed {@link ManifestStore}.
 *
 * <p>Stores *doc_key* as *payload.doc_key* and uses a deterministic
 * UUID derived from the key as the Qdrant point id.
 *
 * <p>All methods are synchronous and throw {@link ManifestStoreException} on failure.
 */
public final class QdrantManifestStore implements ManifestStore {

  private static final Logger LOGGER = LoggerFactory.getLogger(QdrantManifestStore.class);

  /**
   * Number of embeddables per upsert request in the list form of markPending; 600 items become
   * requests of 250, 250 and 100.
   */
  private static final int QDRANT_BATCH_SIZE = 250;
  private final QdrantClient qdrant;
  private final String collectionId;

  /**
   * Every manifest point carries this single-element vector, since the payload holds all the data
   * and none of the reads here ask for vectors back.
   */
  private static final float[] DUMMY_VECTOR = new float[1];


  public QdrantManifestStore(QdrantClient qdrant) {
    this.qdrant = qdrant;
    // The collection name comes from the MANIFEST collection id, so every instance writes to and
    // reads from the same collection.
    this.collectionId = EmbeddingCollection.MANIFEST.toId();
  }

  @Override
  public void markPending(Embeddable embeddable) {
    upsertManifest(embeddable, State.PENDING, null);
  }

  @Override
  public void markPending(List<? extends Embeddable> embeddables) {
    // Each subList view goes straight to upsertManifests; the last batch is shorter when the size
    // is not a multiple of 250, and an empty list sends no request.
    for (int i = 0; i < embeddables.size(); i += QDRANT_BATCH_SIZE) {
      List<? extends Embeddable> batch = embeddables.subList(i, Math.min(i + QDRANT_BATCH_SIZE, embeddables.size()));
      upsertManifests(batch, State.PENDING, null);
    }
  }

  @Override
  public void markReady(Embeddable embeddable) {
    upsertManifest(embeddable, State.READY, null);
  }

  @Override
  public void markDeleted(Embeddable embeddable) {
    upsertManifest(embeddable, State.DELETED, null);
  }

  @Override
  public void markError(Embeddable embeddable, @Nullable String message) {
    // The message passes through ManifestSupport.cleanError in buildManifestPoint, and a null
    // result is stored as a JSON null.
    upsertManifest(embeddable, State.ERROR, message);
  }

  @Override
  public List<ManifestEntry> listAllEntries() {
    // A null status builds no filter, so the include flag has no effect and every point is
    // scrolled.
    return listEntriesByStatus(null, true);
  }

  @Override
  public List<Embeddable> listAllEmbeddables() {
    return listEmbeddablesByStatus(null, true);
  }

  @Override
  public @Nullable ManifestEntry findEntry(String key) {
    Objects.requireNonNull(key, "key");
    try {
      // Looks the entry up by the payload doc_key with an exact keyword match, not by point id.
      Common.Filter filter =
          Common.Filter.newBuilder()
              .addMust(ConditionFactory.matchKeyword("doc_key", key))
              .build();

      // A limit of 1 suffices because the key-derived point id gives at most one point per key for
      // points written by this class.
      Points.ScrollPoints req =
          Points.ScrollPoints.newBuilder()
              .setCollectionName(this.collectionId)
              .setLimit(1)
              .setWithPayload(Points.WithPayloadSelector.newBuilder().setEnable(true).build())
              .setWithVectors(Points.WithVectorsSelector.newBuilder().setEnable(false).build())
              .setFilter(filter)
              .build();

      Points.ScrollResponse resp =
          QdrantFutures.await(this.qdrant.scrollAsync(req), "Retrieve manifest entry from " + this.collectionId);

      if (resp.getResultList().isEmpty()) {
        return null;
      }
      return toEntry(resp.getResult(0));
    } catch (Exception ex) {
      throw new ManifestStoreException("Failed to retrieve manifest entry for key=" + key + " from " + this.collectionId, ex);
    }
  }

  @Override
  public Map<State, Long> facetsByStatus() {
    return this.facetsByStatus(ManifestFilter.ALL);
  }

  @Override
  public Map<State, Long> facetsByStatus(ManifestFilter filter) {
    EnumMap<State, Long> out = new EnumMap<>(State.class);
    try {
      // The facet limit equals the number of State constants, so every state present fits in one
      // response; setExact(true) requests exact rather than approximate counts.
      var request = Points.FacetCounts.newBuilder()
          .setCollectionName(this.collectionId)
          .setKey("state")
          .setLimit(State.values().length)
          .setExact(true);

      Common.Filter qdrantFilter = filter(filter);
      if (qdrantFilter != null) {
        request.setFilter(qdrantFilter);
      }

      List<Points.FacetHit> facets = QdrantFutures.await(
          this.qdrant.facetAsync(request.build()),
          "List manifest state facets from " + this.collectionId);

      for (var facet : facets) {
        var value = facet.getValue();
        long count = facet.getCount();
        // States with no points get no map key rather than a zero count; the facet value is the
        // state name that buildManifestPoint writes.
        out.put(State.valueOf(value.getStringValue()), count);
      }
      return out;
    } catch (Exception ex) {
      throw new ManifestStoreException("Failed to list facets from " + this.collectionId, ex);
    }
  }

  @Override
  public Map<Long, Long> facetsByGroup() {
    return this.facetsByGroup(ManifestFilter.ALL);
  }

  @Override
  public Map<Long, Long> facetsByGroup(ManifestFilter filter) {
    // A TreeMap returns group ids in ascending order.
    Map<Long, Long> out = new TreeMap<>();
    try {
      var request = Points.FacetCounts.newBuilder()
          .setCollectionName(this.collectionId)
          .setKey("group_id")
          .setLimit(10_000)
          .setExact(true);

      Common.Filter qdrantFilter = filter(filter);
      if (qdrantFilter != null) {
        request.setFilter(qdrantFilter);
      }

      List<Points.FacetHit> facets = QdrantFutures.await(
          this.qdrant.facetAsync(request.build()),
          "List manifest group facets from " + this.collectionId);

      for (var facet : facets) {
        // Group ids are written as integers, but string facet values are parsed too; values that
        // cannot be parsed are skipped.
        Long groupId = toLong(facet.getValue());
        if (groupId != null) {
          out.put(groupId, facet.getCount());
        }
      }
      return out;
    } catch (Exception ex) {
      throw new ManifestStoreException("Failed to list group facets from " + this.collectionId, ex);
    }
  }

  @Override
  public List<ManifestEntry> listHelpEntries() {
    // buildManifestPoint writes uriid as a JSON null when the embeddable has none, so this matches
    // exactly the entries without a uri id.
    Common.Filter filter =
        Common.Filter.newBuilder()
            .addMust(ConditionFactory.isNull("uriid"))
            .build();

    return scroll(filter, QdrantManifestStore::toEntry);
  }

  @Override
  public List<ManifestEntry> listEntriesByStatus(@Nullable State status, boolean include) {
    return scrollByStatus(status, include, QdrantManifestStore::toEntry);
  }

  @Override
  public List<ManifestEntry> listEntries(@Nullable State status, @Nullable Long groupId, int offset, int limit) {
    // Wraps the status and group in a ManifestFilter that has no date bounds.
    return listEntries(new ManifestFilter(status, groupId, null, null), offset, limit);
  }

  @Override
  public List<ManifestEntry> listEntries(ManifestFilter filter, int offset, int limit) {
    // A zero or negative limit returns an empty list without a query; a negative offset is treated
    // as zero.
    if (limit <= 0) {
      return List.of();
    }
    return scroll(filter(filter), QdrantManifestStore::toEntry, Math.max(0, offset), limit);
  }

  @Override
  public long countEntries(ManifestFilter filter) {
    Common.Filter qdrantFilter = filter(filter);
    try {
      // With no filter the plain count call is used; the filtered call passes true for an exact
      // count.
      Long count = qdrantFilter == null
          ? QdrantFutures.await(this.qdrant.countAsync(this.collectionId), "Count manifest entries from " + this.collectionId)
          : QdrantFutures.await(this.qdrant.countAsync(this.collectionId, qdrantFilter, true), "Count filtered manifest entries from " + this.collectionId);
      // A null count result is reported as zero.
      return count == null ? 0L : count;
    } catch (Exception ex) {
      throw new ManifestStoreException("Failed to count manifest items from " + this.collectionId, ex);
    }
  }

  @Override
  public void clear() {
    try {
      // An empty filter matches every point, so the delete removes all manifest points but keeps
      // the collection itself.
      Common.Filter emptyFilter = Common.Filter.newBuilder().build();
      Points.PointsSelector allPointsSelector = Points.PointsSelector.newBuilder()
          .setFilter(emptyFilter)
          .build();

      QdrantFutures.await(
          this.qdrant.deleteAsync(Points.DeletePoints.newBuilder()
              .setCollectionName(this.collectionId)
              .setPoints(allPointsSelector)
              .build()),
          "Clear manifest collection " + this.collectionId);
    } catch (RuntimeException ex) {
      throw new ManifestStoreException("Failed to clear manifest", ex);
    }
  }

  @Override
  public List<Embeddable> listEmbeddablesByStatus(@Nullable State status, boolean include) {
    return scrollByStatus(status, include, QdrantManifestStore::toEmbeddable);
  }

  @Override
  public List<Embeddable> listEmbeddablesByStatus(@Nullable State status, boolean include, int limit) {
    // A zero or negative limit returns an empty list without a query.
    if (limit <= 0) {
      return List.of();
    }
    return scrollByStatus(status, include, QdrantManifestStore::toEmbeddable, limit);
  }

  private <T> List<T> scrollByStatus(@Nullable State status, boolean include, Function<Points.RetrievedPoint, T> mapper) {
    return scrollByStatus(status, include, mapper, Integer.MAX_VALUE);
  }

  private <T> List<T> scrollByStatus(@Nullable State status, boolean include, Function<Points.RetrievedPoint, T> mapper, int limit) {
    return scroll(filter(status, null, include), mapper, limit);
  }

  /**
   * Turns status into a must or must-not keyword condition depending on includeStatus, and adds a
   * group match when groupId is given; for example READY with includeStatus false selects every
   * point whose state is not READY. It returns null when neither is given, so the scroll runs
   * unfiltered.
   */
  private Common.@Nullable Filter filter(@Nullable State status, @Nullable Long groupId, boolean includeStatus) {
    if (status == null && groupId == null) {
      return null;
    }

    var filter = Common.Filter.newBuilder();
    if (status != null) {
      if (includeStatus) {
        filter.addMust(ConditionFactory.matchKeyword("state", status.name()));
      } else {
        filter.addMustNot(ConditionFactory.matchKeyword("state", status.name()));
      }
    }
    if (groupId != null) {
      filter.addMust(ConditionFactory.match("group_id", groupId));
    }
    return filter.build();
  }

  /**
   * Unlike the other overload, status is always a must match here. The date bounds become epoch
   * milliseconds in UTC and are compared with greater-or-equal against the lastModified and
   * updated payloads, which buildManifestPoint stores in the same unit; all conditions are
   * combined with AND.
   */
  private Common.@Nullable Filter filter(ManifestFilter manifestFilter) {
    if (manifestFilter.status() == null && manifestFilter.groupId() == null && manifestFilter.lastModifiedSince() == null && manifestFilter.updatedSince() == null) {
      return null;
    }

    var filter = Common.Filter.newBuilder();
    if (manifestFilter.status() != null) {
      filter.addMust(ConditionFactory.matchKeyword("state", manifestFilter.status().name()));
    }
    if (manifestFilter.groupId() != null) {
      filter.addMust(ConditionFactory.match("group_id", manifestFilter.groupId()));
    }
    if (manifestFilter.lastModifiedSince() != null) {
      filter.addMust(ConditionFactory.range("lastModified", Common.Range.newBuilder().setGte(ManifestSupport.toEpochMillisUtc(manifestFilter.lastModifiedSince())).build()));
    }
    if (manifestFilter.updatedSince() != null) {
      filter.addMust(ConditionFactory.range("updated", Common.Range.newBuilder().setGte(ManifestSupport.toEpochMillisUtc(manifestFilter.updatedSince())).build()));
    }
    return filter.build();
  }

  private <T> List<T> scroll(Common.@Nullable Filter filter, Function<Points.RetrievedPoint, T> mapper) {
    return scroll(filter, mapper, Integer.MAX_VALUE);
  }

  private <T> List<T> scroll(Common.@Nullable Filter filter, Function<Points.RetrievedPoint, T> mapper, int limit) {
    return scroll(filter, mapper, 0, limit);
  }

  /**
   * Fetches pages of 256 and follows the next page offset until the limit is reached or no page
   * remains. The offset is applied on the client: that many matching points are fetched and
   * discarded. For example, offset 300 with limit 10 skips the whole first page, skips 44 points
   * of the second page, keeps the next 10, and then the loop ends.
   */
  private <T> List<T> scroll(Common.@Nullable Filter filter, Function<Points.RetrievedPoint, T> mapper, int offset, int limit) {
    final int pageSize = 256;
    List<T> out = new ArrayList<>();
    Common.PointId pageOffset = null;
    int skipped = 0;
    int skip = Math.max(0, offset);

    try {
      while (out.size() < limit) {
        Points.ScrollPoints.Builder reqBuilder = Points.ScrollPoints.newBuilder()
            .setCollectionName(this.collectionId)
            .setLimit(pageSize)
            .setWithPayload(Points.WithPayloadSelector.newBuilder().setEnable(true).build())
            .setWithVectors(Points.WithVectorsSelector.newBuilder().setEnable(false).build());

        if (filter != null) {
          reqBuilder.setFilter(filter);
        }

        if (pageOffset != null) {
          reqBuilder.setOffset(pageOffset);
        }

        Points.ScrollResponse resp = QdrantFutures.await(this.qdrant.scrollAsync(reqBuilder.build()), "Scroll manifest collection " + this.collectionId);

        for (Points.RetrievedPoint point : resp.getResultList()) {
          if (skipped < skip) {
            skipped++;
            continue;
          }
          out.add(mapper.apply(point));
          // This break leaves only the inner loop; the while condition then ends the paging.
          if (out.size() >= limit) {
            break;
          }
        }

        // A response without a next page offset is the last page.
        if (!resp.hasNextPageOffset()) {
          break;
        }

        pageOffset = resp.getNextPageOffset();
      }

      return out;
    } catch (Exception ex) {
      throw new ManifestStoreException("Failed to list manifest items from " + this.collectionId, ex);
    }
  }

  private static Embeddable toEmbeddable(Points.RetrievedPoint point) {
    return ManifestSupport.toEmbeddable(toEntry(point));
  }

  /**
   * A missing doc_key, state, lastModified or updated throws NullPointerException, which the
   * calling method wraps in ManifestStoreException; uriid and group_id may be null, and a blank
   * error becomes null.
   */
  private static ManifestEntry toEntry(Points.RetrievedPoint point) {
    Map<String, JsonWithInt.Value> payload = point.getPayloadMap();
    String key = Objects.requireNonNull(QdrantManifestStore.getString(payload, "doc_key"), "Manifest point missing payload.doc_key");
    Long uriId = QdrantManifestStore.getLong(payload, "uriid");
    Long groupId = QdrantManifestStore.getLong(payload, "group_id");
    String stateRaw = Objects.requireNonNull(QdrantManifestStore.getString(payload, "state"), "Manifest point missing payload.state");
    State state = State.of(stateRaw);
    String error = QdrantManifestStore.getString(payload, "error");
    if (error != null && error.isBlank()) {
      error = null;
    }
    Long lastModifiedMs = Objects.requireNonNull(QdrantManifestStore.getLong(payload, "lastModified"), "Manifest point missing payload.lastModified");
    Long updatedMs = Objects.requireNonNull(QdrantManifestStore.getLong(payload, "updated"), "Manifest point missing payload.updated");
    LocalDateTime lastModified = ManifestSupport.fromEpochMillisUtc(lastModifiedMs);
    LocalDateTime updated = ManifestSupport.fromEpochMillisUtc(updatedMs);

    return new ManifestEntry(
        key,
        uriId,
        groupId,
        state,
        error,
        lastModified,
        updated
    );
  }

  /**
   * Because the point id comes from the key, this upsert replaces any earlier manifest point for
   * the same key, including its state and updated time.
   */
  private void upsertManifest(Embeddable embeddable, State state, @Nullable String errorMessage) {
    try {
      Points.PointStruct point = buildManifestPoint(embeddable, state, errorMessage);

      QdrantFutures.await(
          this.qdrant.upsertAsync(this.collectionId, List.of(point)),
          "Upsert manifest point into " + this.collectionId);

      LOGGER.debug("Upserted manifest {} for key={} state={}", this.collectionId, embeddable.getKey(), state);
    } catch (Exception ex) {
      throw new ManifestStoreException("Failed to upsert manifest for key=" + embeddable.getKey() + " into " + this.collectionId, ex);
    }
  }

  /**
   * Builds every point first and sends them in one upsert request.
   */
  private void upsertManifests(List<? extends Embeddable> embeddables, State state, @Nullable String errorMessage) {
    if (embeddables.isEmpty()) {
      return;
    }

    try {
      List<Points.PointStruct> points = new ArrayList<>(embeddables.size());
      for (Embeddable embeddable : embeddables) {
        points.add(buildManifestPoint(embeddable, state, errorMessage));
      }

      QdrantFutures.await(
          this.qdrant.upsertAsync(this.collectionId, points),
          "Upsert " + points.size() + " manifest points into " + this.collectionId);

      LOGGER.debug("Upserted {} manifest(s) into {} state={}", points.size(), this.collectionId, state);
    } catch (Exception ex) {
      throw new ManifestStoreException("Failed to upsert " + embeddables.size() + " manifest(s) into " + this.collectionId, ex);
    }
  }

  /**
   * group_id, uriid and error are always written, as JSON null when absent, which is what the
   * isNull condition in listHelpEntries relies on.
   */
  private Points.PointStruct buildManifestPoint(Embeddable embeddable, State state, @Nullable String errorMessage) {
    String key = embeddable.getKey();
    long lastModifiedMs = ManifestSupport.toEpochMillisUtc(embeddable.getLastModified());
    // updated is the wall-clock time at build time, so points in one batch can differ by a few
    // milliseconds.
    long nowMs = System.currentTimeMillis();
    Map<String, JsonWithInt.Value> payload = new LinkedHashMap<>();
    payload.put("doc_key", stringValue(key));
    putNullable(payload, "group_id", embeddable.getGroupid() == null ? null : longValue(embeddable.getGroupid()));
    putNullable(payload, "uriid", embeddable.getUriid() == null ? null : longValue(embeddable.getUriid()));
    payload.put("lastModified", longValue(lastModifiedMs));
    payload.put("state", stringValue(state.name()));
    payload.put("updated", longValue(nowMs));
    String error = ManifestSupport.cleanError(errorMessage);
    if (error != null) {
      payload.put("error", stringValue(error));
    } else {
      payload.put("error", nullValue());
    }

    return Points.PointStruct.newBuilder()
            .setId(PointIdFactory.id(deterministicUuidFromKey(key)))
            .setVectors(VectorsFactory.vectors(DUMMY_VECTOR))
            .putAllPayload(payload)
            .build();
  }

  /**
   * Returns null when the key is missing, holds JSON null, or holds any value that is not a
   * string.
   */
  private static @Nullable String getString(Map<String, JsonWithInt.Value> payload, String key) {
    var v = payload.get(key);
    if (v == null) {
      return null;
    }
    return switch (v.getKindCase()) {
      case STRING_VALUE -> v.getStringValue();
      case NULL_VALUE, KIND_NOT_SET -> null;
      default -> null;
    };
  }

  /**
   * Only integer values are read; a key stored as a double or a string yields null.
   */
  private static @Nullable Long getLong(Map<String, JsonWithInt.Value> payload, String key) {
    var v = payload.get(key);
    if (v == null) {
      return null;
    }
    return switch (v.getKindCase()) {
      case INTEGER_VALUE -> v.getIntegerValue();
      case NULL_VALUE, KIND_NOT_SET -> null;
      default -> null;
    };
  }

  /**
   * Accepts integer facet values directly and parses string ones; for example "42" gives 42, while
   * "abc" or any other kind gives null.
   */
  private static @Nullable Long toLong(Points.FacetValue value) {
    if (value.hasIntegerValue()) {
      return value.getIntegerValue();
    }
    if (value.hasStringValue()) {
      try {
        return Long.parseLong(value.getStringValue());
      } catch (NumberFormatException ex) {
        return null;
      }
    }
    return null;
  }

  /**
   * UUID.nameUUIDFromBytes builds a name-based (type 3) UUID from the UTF-8 bytes, so the same key
   * always yields the same id across runs.
   */
  private static UUID deterministicUuidFromKey(String key) {
    return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
  }

  private static void putNullable(Map<String, JsonWithInt.Value> payload, String key, JsonWithInt.@Nullable Value value) {
    payload.put(key, value != null ? value : nullValue());
  }

  private static JsonWithInt.Value stringValue(String s) {
    return JsonWithInt.Value.newBuilder().setStringValue(s).build();
  }

  private static JsonWithInt.Value longValue(long n) {
    return JsonWithInt.Value.newBuilder().setIntegerValue(n).build();
  }

  private static JsonWithInt.Value nullValue() {
    return JsonWithInt.Value.newBuilder().setNullValue(JsonWithInt.NullValue.NULL_VALUE).build();
  }

}
