package com.obvavik.ai.embedding.qdrant;

import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.StoreConfig;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingException;
import com.obvavik.ai.embedding.store.EmbeddingFilter;
import com.obvavik.ai.search.EmbeddingHit;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.segment.TextSegment;

import io.qdrant.client.ConditionFactory;
import io.qdrant.client.QdrantClient;
import io.qdrant.client.QdrantGrpcClient;
import io.qdrant.client.WithPayloadSelectorFactory;
import io.qdrant.client.grpc.Collections;
import io.qdrant.client.grpc.Common;
import io.qdrant.client.grpc.JsonWithInt;
import io.qdrant.client.grpc.Points;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * The Qdrant collections of the embedding stores: one client a server, shared, and the operations
 * on collections that langchain4j's Qdrant store does not offer.
 *
 * <p>The server is the store setting "host" ("host:port", the gRPC port, 6334 when not given), with
 * the optional settings "api-key" and "tls" ("true").
 */
public final class QdrantManager {

  /** The payload field where langchain4j's Qdrant store keeps the text of a segment. */
  private static final String TEXT_FIELD = "text_segment";

  /**
   * Keyed by the whole store config, so any changed setting makes a new client. Entries are never
   * removed here.
   */
  private static final Map<StoreConfig, QdrantClient> CLIENTS = new ConcurrentHashMap<>();

  /** The payload fields indexed in each collection: the fields that are faceted or filtered on. */
  private static final Map<String, Collections.PayloadSchemaType> DOCUMENT_INDEXES = Map.of(
      "doc_key", Collections.PayloadSchemaType.Keyword, "group_id", Collections.PayloadSchemaType.Integer,
      "group_name", Collections.PayloadSchemaType.Keyword, "uriid", Collections.PayloadSchemaType.Integer,
      "doc_type", Collections.PayloadSchemaType.Keyword, "mediatype", Collections.PayloadSchemaType.Keyword);

  /**
   * The payload types must match the values written, e.g. group_id as an integer.
   */
  private static final Map<String, Collections.PayloadSchemaType> MANIFEST_INDEXES = Map.of(
      "doc_key", Collections.PayloadSchemaType.Keyword, "state", Collections.PayloadSchemaType.Keyword,
      "group_id", Collections.PayloadSchemaType.Integer);

  private final QdrantClient client;

  private QdrantManager(QdrantClient client) {
    this.client = client;
  }

  /**
   * @return A manager on the client of that store.
   */
  public static QdrantManager newInstance(StoreConfig config) {
    return new QdrantManager(getClient(config));
  }

  /**
   * @return The client of that store, made on first use.
   */
  public static QdrantClient getClient(StoreConfig config) {
    // computeIfAbsent on a ConcurrentHashMap: newClient runs at most once for each config.
    return CLIENTS.computeIfAbsent(config, QdrantManager::newClient);
  }

  /**
   * @return Its client.
   */
  public QdrantClient getClient() {
    return this.client;
  }

  private static QdrantClient newClient(StoreConfig config) {
    String host = config.getProperty("host", "localhost:6334");
    // lastIndexOf, so only the last colon separates the port. Example: "qdrant:6335" gives host
    // "qdrant" and port 6335, and "qdrant" gives port 6334.
    int colon = host.lastIndexOf(':');
    // A colon at position 0 is not a separator, so ":6335" is taken whole as the host name.
    String name = colon > 0 ? host.substring(0, colon) : host;
    // A port that is not a number throws NumberFormatException.
    int port = colon > 0 ? Integer.parseInt(host.substring(colon + 1)) : 6334;
    // Only the exact value "true" turns TLS on. "TRUE" or "yes" do not.
    QdrantGrpcClient.Builder builder = QdrantGrpcClient.newBuilder(name, port, "true".equals(config.getProperty("tls", "")), false);
    String apiKey = config.getProperty("api-key", "");
    // An empty key sends no API key.
    if (!apiKey.isEmpty()) builder.withApiKey(apiKey);
    return new QdrantClient(builder.build());
  }

  /**
   * Creates the collection, with the dimension of its model, cosine distance and the indexes of the
   * fields it is faceted on, unless it exists.
   */
  public void ensureCollectionExists(EmbeddingCollection collection, EmbeddingConfig config) throws EmbeddingException {
    // An existing collection is left as it is, even when its dimension differs from the config.
    if (checkCollectionExists(collection)) return;
    try {
      QdrantFutures.await(this.client.createCollectionAsync(collection.toId(), Collections.VectorParams.newBuilder()
          .setSize(config.dimension()).setDistance(Collections.Distance.Cosine).build()), "Create " + collection.toId());
      // Any collection other than MANIFEST gets the document indexes.
      var indexes = collection == EmbeddingCollection.MANIFEST ? MANIFEST_INDEXES : DOCUMENT_INDEXES;
      for (var index : indexes.entrySet()) {
        QdrantFutures.await(this.client.createPayloadIndexAsync(collection.toId(), index.getKey(), index.getValue(),
            null, true, null, null), "Index " + index.getKey() + " of " + collection.toId());
      }
    } catch (QdrantFutures.QdrantOperationException ex) {
      throw new EmbeddingException("Unable to create collection " + collection.toId(), ex);
    }
  }

  /**
   * @return Whether the collection exists on the server.
   */
  public boolean checkCollectionExists(EmbeddingCollection collection) throws EmbeddingException {
    try {
      return QdrantFutures.await(this.client.collectionExistsAsync(collection.toId()), "Check " + collection.toId());
    } catch (QdrantFutures.QdrantOperationException ex) {
      throw new EmbeddingException("Unable to check collection " + collection.toId(), ex);
    }
  }

  /**
   * Deletes the collection and its points.
   */
  public void deleteCollection(EmbeddingCollection collection) throws EmbeddingException {
    try {
      QdrantFutures.await(this.client.deleteCollectionAsync(collection.toId()), "Delete " + collection.toId());
    } catch (QdrantFutures.QdrantOperationException ex) {
      throw new EmbeddingException("Unable to delete collection " + collection.toId(), ex);
    }
  }

  /**
   * @return The number of points by group name.
   */
  public Map<String, Long> facetsByGroupName(EmbeddingCollection collection) {
    return facets(collection, "group_name", EmbeddingFilter.ALL);
  }

  /**
   * @return The number of points that pass the filter by value of the field.
   */
  public Map<String, Long> facets(EmbeddingCollection collection, String field, EmbeddingFilter filter) {
    var request = Points.FacetCounts.newBuilder().setCollectionName(collection.toId()).setKey(field)
        .setLimit(10_000).setExact(true).setFilter(filter(filter));
    // TreeMap sorts the values as strings, so integer values put "10" before "9".
    Map<String, Long> out = new TreeMap<>();
    for (Points.FacetHit hit : QdrantFutures.await(this.client.facetAsync(request.build()), "Facet " + field)) {
      Points.FacetValue v = hit.getValue();
      // Integer and boolean values are turned into strings. Any other kind is read as a string.
      String value = v.hasIntegerValue() ? Long.toString(v.getIntegerValue())
          : v.hasBoolValue() ? Boolean.toString(v.getBoolValue()) : v.getStringValue();
      out.put(value, hit.getCount());
    }
    return out;
  }

  /**
   * @return The points of a group or URI, by key.
   */
  public List<EmbeddingHit> listEmbeddings(EmbeddingCollection collection, @Nullable Long groupId,
                                           @Nullable Long uriId, int offset, int limit) {
    return listEmbeddings(collection, new EmbeddingFilter(groupId, uriId, null, null), offset, limit);
  }

  /**
   * @return The points that pass the filter, in the server's order, from the offset.
   */
  public List<EmbeddingHit> listEmbeddings(EmbeddingCollection collection, EmbeddingFilter filter, int offset, int limit) {
    List<EmbeddingHit> out = new ArrayList<>();
    // A limit of zero or less returns an empty list without asking the server.
    if (limit <= 0) return out;
    // A negative offset counts as 0.
    int skip = Math.max(0, offset);
    Common.PointId next = null;
    do {
      var request = Points.ScrollPoints.newBuilder().setCollectionName(collection.toId()).setFilter(filter(filter))
          .setLimit(256).setWithPayload(WithPayloadSelectorFactory.enable(true));
      if (next != null) request.setOffset(next);
      Points.ScrollResponse page = QdrantFutures.await(this.client.scrollAsync(request.build()), "List " + collection.toId());
      for (Points.RetrievedPoint point : page.getResultList()) {
        if (skip > 0) {
          skip--;
        } else if (out.size() < limit) {
          // Score 0: this is a listing, not a similarity search.
          out.add(EmbeddingHit.fromTextSegment(toSegment(point.getPayloadMap()), 0d));
        }
      }
      next = page.hasNextPageOffset() ? page.getNextPageOffset() : null;
    } while (next != null && out.size() < limit);
    return out;
  }

  /**
   * @return The number of points that pass the filter.
   */
  public long countEmbeddings(EmbeddingCollection collection, EmbeddingFilter filter) {
    // The third argument asks the server for an exact count.
    return QdrantFutures.await(this.client.countAsync(collection.toId(), filter(filter), true), "Count " + collection.toId());
  }

  /**
   * Each given field adds a condition and all of them must match. With every field null the filter
   * matches all points.
   */
  private static Common.Filter filter(EmbeddingFilter filter) {
    var f = Common.Filter.newBuilder();
    if (filter.groupId() != null) f.addMust(ConditionFactory.match("group_id", filter.groupId()));
    if (filter.uriId() != null) f.addMust(ConditionFactory.match("uriid", filter.uriId()));
    if (filter.docType() != null) f.addMust(ConditionFactory.matchKeyword("doc_type", filter.docType()));
    if (filter.mediaType() != null) f.addMust(ConditionFactory.matchKeyword("mediatype", filter.mediaType()));
    return f.build();
  }

  /**
   * The segment as langchain4j's Qdrant store wrote it: its text and its metadata.
   */
  private static TextSegment toSegment(Map<String, JsonWithInt.Value> payload) {
    Metadata metadata = new Metadata();
    // The text stays "" when the payload has no text field.
    String text = "";
    for (var field : payload.entrySet()) {
      JsonWithInt.Value v = field.getValue();
      if (TEXT_FIELD.equals(field.getKey())) {
        text = v.getStringValue();
      } else if (v.hasIntegerValue()) {
        metadata.put(field.getKey(), v.getIntegerValue());
      } else if (v.hasDoubleValue()) {
        metadata.put(field.getKey(), v.getDoubleValue());
      } else if (v.hasStringValue()) {
        metadata.put(field.getKey(), v.getStringValue());
      }
    }
    return TextSegment.from(text, metadata);
  }
}
