// Stand-in for the Qdrant vector database, which cannot be run here: a small local gRPC server
// answering the calls that the embedding stores make, with its points kept in memory.
package com.obvavik.standin;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.qdrant.client.grpc.Collections.CollectionConfig;
import io.qdrant.client.grpc.Collections.CollectionExists;
import io.qdrant.client.grpc.Collections.CollectionExistsRequest;
import io.qdrant.client.grpc.Collections.CollectionExistsResponse;
import io.qdrant.client.grpc.Collections.CollectionInfo;
import io.qdrant.client.grpc.Collections.CollectionOperationResponse;
import io.qdrant.client.grpc.Collections.CollectionParams;
import io.qdrant.client.grpc.Collections.CollectionStatus;
import io.qdrant.client.grpc.Collections.CreateCollection;
import io.qdrant.client.grpc.Collections.DeleteCollection;
import io.qdrant.client.grpc.Collections.Distance;
import io.qdrant.client.grpc.Collections.GetCollectionInfoRequest;
import io.qdrant.client.grpc.Collections.GetCollectionInfoResponse;
import io.qdrant.client.grpc.Collections.PayloadSchemaInfo;
import io.qdrant.client.grpc.Collections.PayloadSchemaType;
import io.qdrant.client.grpc.Collections.VectorParams;
import io.qdrant.client.grpc.CollectionsGrpc;
import io.qdrant.client.grpc.Common.Condition;
import io.qdrant.client.grpc.Common.FieldCondition;
import io.qdrant.client.grpc.Common.Filter;
import io.qdrant.client.grpc.Common.Match;
import io.qdrant.client.grpc.Common.PointId;
import io.qdrant.client.grpc.Common.Range;
import io.qdrant.client.grpc.JsonWithInt.Value;
import io.qdrant.client.grpc.Points.CountPoints;
import io.qdrant.client.grpc.Points.CountResponse;
import io.qdrant.client.grpc.Points.CountResult;
import io.qdrant.client.grpc.Points.CreateFieldIndexCollection;
import io.qdrant.client.grpc.Points.DeletePoints;
import io.qdrant.client.grpc.Points.DenseVector;
import io.qdrant.client.grpc.Points.FacetCounts;
import io.qdrant.client.grpc.Points.FacetHit;
import io.qdrant.client.grpc.Points.FacetResponse;
import io.qdrant.client.grpc.Points.FacetValue;
import io.qdrant.client.grpc.Points.FieldType;
import io.qdrant.client.grpc.Points.PointStruct;
import io.qdrant.client.grpc.Points.PointsOperationResponse;
import io.qdrant.client.grpc.Points.QueryPoints;
import io.qdrant.client.grpc.Points.QueryResponse;
import io.qdrant.client.grpc.Points.RetrievedPoint;
import io.qdrant.client.grpc.Points.ScoredPoint;
import io.qdrant.client.grpc.Points.ScrollPoints;
import io.qdrant.client.grpc.Points.ScrollResponse;
import io.qdrant.client.grpc.Points.UpdateResult;
import io.qdrant.client.grpc.Points.UpdateStatus;
import io.qdrant.client.grpc.Points.UpsertPoints;
import io.qdrant.client.grpc.Points.Vector;
import io.qdrant.client.grpc.Points.VectorOutput;
import io.qdrant.client.grpc.Points.VectorsOutput;
import io.qdrant.client.grpc.Points.WithPayloadSelector;
import io.qdrant.client.grpc.PointsGrpc;
import io.qdrant.client.grpc.QdrantGrpc;
import io.qdrant.client.grpc.QdrantOuterClass.HealthCheckReply;
import io.qdrant.client.grpc.QdrantOuterClass.HealthCheckRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Answers on localhost, over gRPC, as a Qdrant server would the calls that the embedding stores
 * make (Qdrant's Java client and langchain4j's Qdrant store):
 *
 * <ul>
 *   <li>Qdrant: health check;</li>
 *   <li>Collections: create, exists, get (info), delete;</li>
 *   <li>Points: upsert, delete (by ids or filter), query (nearest vector), scroll, count,
 *       facet counts and payload index creation.</li>
 * </ul>
 *
 * <p>Collections and their points are kept in memory. Vectors of a cosine collection are stored
 * normalised, as Qdrant does, and a query ranks points by their cosine similarity with the query.
 * Payload filters take must, should, must not and minimum should clauses of nested filters, field
 * matches (keyword, integer, boolean, text, any of, none of), numeric ranges, null, empty and
 * point id conditions; any other condition is refused. As on Qdrant, facet counts need a payload
 * index on their key.
 *
 * <p>Start: <code>main</code>, with the port as argument or in the system property
 * <code>qdrant.port</code> (default 6334, Qdrant's gRPC port); tests call {@link #start(int)} and
 * {@link #stop()}.
 */
public final class QdrantStandIn {

  /** The version it reports, that of the client it is made for. */
  static final String VERSION = "1.17.0";

  /** Point ids in Qdrant's order: numbers first, then UUIDs. */
  private static final Comparator<PointId> ID_ORDER = (a, b) -> a.hasNum() && b.hasNum()
      ? Long.compareUnsigned(a.getNum(), b.getNum())
      : a.hasNum() != b.hasNum() ? (a.hasNum() ? -1 : 1) : a.getUuid().compareTo(b.getUuid());

  private static Server server;

  private final Map<String, Collection> collections = new TreeMap<>();

  private final AtomicLong operations = new AtomicLong();

  private QdrantStandIn() {
  }

  /**
   * Starts the stand-in in this process, unless it runs already.
   *
   * @param port The port on localhost, 0 for any free one.
   * @return The port it listens to.
   * @throws IOException If the port cannot be opened.
   */
  public static synchronized int start(int port) throws IOException {
    if (server == null) {
      QdrantStandIn standIn = new QdrantStandIn();
      server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
          .addService(standIn.new HealthService())
          .addService(standIn.new CollectionsService())
          .addService(standIn.new PointsService())
          .build().start();
    }
    return server.getPort();
  }

  /**
   * Stops the stand-in started by {@link #start(int)}; its collections are gone.
   */
  public static synchronized void stop() {
    if (server != null) {
      server.shutdownNow();
      server = null;
    }
  }

  /**
   * Runs the stand-in until the process is stopped.
   *
   * @param args The port, optional.
   * @throws Exception If the port cannot be opened.
   */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("qdrant.port", 6334);
    start(port);
    System.out.println("Qdrant stand-in (gRPC) at localhost:" + server.getPort());
    server.awaitTermination();
  }

  /** The health check, whose version the client compares with its own. */
  private final class HealthService extends QdrantGrpc.QdrantImplBase {
    @Override
    public void healthCheck(HealthCheckRequest req, StreamObserver<HealthCheckReply> out) {
      answer(out, () -> HealthCheckReply.newBuilder().setTitle("qdrant stand-in").setVersion(VERSION).build());
    }
  }

  /** The collections service. */
  private final class CollectionsService extends CollectionsGrpc.CollectionsImplBase {

    @Override
    public void create(CreateCollection req, StreamObserver<CollectionOperationResponse> out) {
      answer(out, () -> {
        VectorParams params = req.getVectorsConfig().getParams();
        // Takes only one unnamed vector with a size, whereas Qdrant also creates collections with
        // named vectors, sparse vectors or several vector spaces.
        check(req.getVectorsConfig().hasParams() && params.getSize() > 0, "one unnamed vector with a size is needed");
        // Refuses every distance but Cosine, whereas Qdrant also serves Dot, Euclid and Manhattan
        // collections.
        check(params.getDistance() == Distance.Cosine, "only the Cosine distance is served");
        if (collections.containsKey(req.getCollectionName())) {
          throw Status.ALREADY_EXISTS.withDescription("Wrong input: Collection `" + req.getCollectionName()
              + "` already exists!").asRuntimeException();
        }
        collections.put(req.getCollectionName(), new Collection(params));
        return CollectionOperationResponse.newBuilder().setResult(true).build();
      });
    }

    @Override
    public void collectionExists(CollectionExistsRequest req, StreamObserver<CollectionExistsResponse> out) {
      answer(out, () -> CollectionExistsResponse.newBuilder().setResult(
          CollectionExists.newBuilder().setExists(collections.containsKey(req.getCollectionName()))).build());
    }

    @Override
    public void get(GetCollectionInfoRequest req, StreamObserver<GetCollectionInfoResponse> out) {
      answer(out, () -> {
        Collection c = collection(req.getCollectionName());
        // Reports fixed values (status Green, one segment, no indexed vectors, one shard), whereas
        // Qdrant reports the collection's actual state and its full configuration.
        CollectionInfo.Builder info = CollectionInfo.newBuilder().setStatus(CollectionStatus.Green)
            .setSegmentsCount(1).setPointsCount(c.points.size()).setIndexedVectorsCount(0)
            .setConfig(CollectionConfig.newBuilder().setParams(CollectionParams.newBuilder().setShardNumber(1)
                .setVectorsConfig(io.qdrant.client.grpc.Collections.VectorsConfig.newBuilder().setParams(c.params))));
        c.indexes.forEach((field, type) -> info.putPayloadSchema(field, PayloadSchemaInfo.newBuilder().setDataType(type)
            .setPoints(c.points.values().stream().filter(p -> !values(p.getPayloadMap(), field).isEmpty()).count()).build()));
        return GetCollectionInfoResponse.newBuilder().setResult(info).build();
      });
    }

    @Override
    public void delete(DeleteCollection req, StreamObserver<CollectionOperationResponse> out) {
      answer(out, () -> CollectionOperationResponse.newBuilder()
          .setResult(collections.remove(req.getCollectionName()) != null).build());
    }
  }

  /** The points service. */
  private final class PointsService extends PointsGrpc.PointsImplBase {

    @Override
    public void upsert(UpsertPoints req, StreamObserver<PointsOperationResponse> out) {
      answer(out, () -> {
        Collection c = collection(req.getCollectionName());
        List<PointStruct> points = new ArrayList<>();
        for (PointStruct p : req.getPointsList()) {
          Vector v = p.getVectors().getVector();
          // Refuses named vectors on a point, which Qdrant accepts for collections that define
          // them.
          check(p.getVectors().hasVector(), "only unnamed vectors are served");
          List<Float> data = v.hasDense() ? v.getDense().getDataList() : v.getDataList();
          check(data.size() == c.params.getSize(), "Vector dimension error: expected dim: "
              + c.params.getSize() + ", got " + data.size());
          points.add(p.toBuilder().setId(canonical(p.getId())).setVectors(io.qdrant.client.grpc.Points.Vectors.newBuilder()
              .setVector(Vector.newBuilder().setDense(DenseVector.newBuilder().addAllData(normalise(data))))).build());
        }
        points.forEach(p -> c.points.put(p.getId(), p));
        return done();
      });
    }

    @Override
    public void delete(DeletePoints req, StreamObserver<PointsOperationResponse> out) {
      answer(out, () -> {
        Collection c = collection(req.getCollectionName());
        if (req.getPoints().hasPoints()) {
          req.getPoints().getPoints().getIdsList().forEach(id -> c.points.remove(canonical(id)));
        } else {
          Filter filter = req.getPoints().getFilter();
          c.points.values().removeIf(p -> matches(filter, p));
        }
        return done();
      });
    }

    @Override
    public void query(QueryPoints req, StreamObserver<QueryResponse> out) {
      answer(out, () -> {
        Collection c = collection(req.getCollectionName());
        // Refuses prefetch and named vectors, which Qdrant's query serves.
        check(req.getPrefetchCount() == 0 && req.getUsing().isEmpty(), "prefetch and named vectors are not served");
        // Only a nearest-dense-vector query is answered, whereas Qdrant's query also serves
        // recommend, discover, context, order by and fusion queries.
        check(!req.hasQuery() || req.getQuery().getNearest().hasDense(), "only a query for the nearest dense vector is served");
        List<Float> query = req.hasQuery() ? req.getQuery().getNearest().getDense().getDataList() : null;
        List<ScoredPoint> hits = nearest(c, query, req.getFilter(), req.hasScoreThreshold() ? req.getScoreThreshold() : null,
            req.getOffset(), req.hasLimit() ? req.getLimit() : 10, req.getWithPayload(),
            req.hasWithVectors() && req.getWithVectors().getEnable());
        return QueryResponse.newBuilder().addAllResult(hits).build();
      });
    }

    @Override
    public void scroll(ScrollPoints req, StreamObserver<ScrollResponse> out) {
      answer(out, () -> {
        // Refuses order_by, which Qdrant's scroll serves on an indexed numeric or datetime key.
        check(!req.hasOrderBy(), "order_by is not served");
        Collection c = collection(req.getCollectionName());
        int limit = req.hasLimit() ? req.getLimit() : 10;
        boolean vectors = req.hasWithVectors() && req.getWithVectors().getEnable();
        ScrollResponse.Builder page = ScrollResponse.newBuilder();
        var from = req.hasOffset() ? c.points.tailMap(canonical(req.getOffset()), true) : c.points;
        for (PointStruct p : from.values()) {
          if (!matches(req.getFilter(), p)) continue;
          if (page.getResultCount() == limit) {
            page.setNextPageOffset(p.getId());
            break;
          }
          RetrievedPoint.Builder r = RetrievedPoint.newBuilder().setId(p.getId())
              .putAllPayload(payload(p, req.getWithPayload()));
          if (vectors) r.setVectors(vectorsOf(p));
          page.addResult(r);
        }
        return page.build();
      });
    }

    @Override
    public void count(CountPoints req, StreamObserver<CountResponse> out) {
      answer(out, () -> {
        // Always counts exactly; the request's exact flag is ignored, whereas Qdrant may return an
        // approximate count when it is false.
        long n = collection(req.getCollectionName()).points.values().stream().filter(p -> matches(req.getFilter(), p)).count();
        return CountResponse.newBuilder().setResult(CountResult.newBuilder().setCount(n)).build();
      });
    }

    @Override
    public void facet(FacetCounts req, StreamObserver<FacetResponse> out) {
      answer(out, () -> {
        Collection c = collection(req.getCollectionName());
        PayloadSchemaType type = c.indexes.get(req.getKey());
        check(type == PayloadSchemaType.Keyword || type == PayloadSchemaType.Integer || type == PayloadSchemaType.Bool,
            "Bad request: Index required but not found for \"" + req.getKey() + "\" of one of the following types: [keyword, integer, bool]");
        Map<FacetValue, Long> counts = new LinkedHashMap<>();
        for (PointStruct p : c.points.values()) {
          if (!matches(req.getFilter(), p)) continue;
          Set<FacetValue> seen = new HashSet<>();
          for (Value v : values(p.getPayloadMap(), req.getKey())) {
            FacetValue f = switch (v.getKindCase()) {
              case STRING_VALUE -> FacetValue.newBuilder().setStringValue(v.getStringValue()).build();
              case INTEGER_VALUE -> FacetValue.newBuilder().setIntegerValue(v.getIntegerValue()).build();
              case BOOL_VALUE -> FacetValue.newBuilder().setBoolValue(v.getBoolValue()).build();
              default -> null;
            };
            if (f != null && seen.add(f)) counts.merge(f, 1L, Long::sum);
          }
        }
        FacetResponse.Builder facets = FacetResponse.newBuilder();
        counts.entrySet().stream().sorted(Map.Entry.<FacetValue, Long>comparingByValue().reversed())
            .limit(req.hasLimit() ? req.getLimit() : 10)
            .forEach(e -> facets.addHits(FacetHit.newBuilder().setValue(e.getKey()).setCount(e.getValue())));
        return facets.build();
      });
    }

    @Override
    public void createFieldIndex(CreateFieldIndexCollection req, StreamObserver<PointsOperationResponse> out) {
      answer(out, () -> {
        FieldType type = req.hasFieldType() ? req.getFieldType() : FieldType.FieldTypeKeyword;
        // Keeps only the field type and ignores the index parameters, unlike Qdrant, which builds
        // the index with them (for example a tokenised full-text index).
        collection(req.getCollectionName()).indexes.put(req.getFieldName(), PayloadSchemaType.forNumber(type.getNumber() + 1));
        return done();
      });
    }
  }

  /**
   * Runs a call under the stand-in's lock and answers with its result or its error.
   */
  private <T> void answer(StreamObserver<T> out, Callable<T> call) {
    T result;
    try {
      synchronized (this) {
        result = call.call();
      }
    } catch (StatusRuntimeException ex) {
      out.onError(ex);
      return;
    } catch (Exception ex) {
      out.onError(Status.INTERNAL.withDescription(String.valueOf(ex)).asRuntimeException());
      return;
    }
    out.onNext(result);
    out.onCompleted();
  }

  private static void check(boolean ok, String message) {
    if (!ok) throw Status.INVALID_ARGUMENT.withDescription(message).asRuntimeException();
  }

  private Collection collection(String name) {
    Collection c = this.collections.get(name);
    if (c == null) {
      throw Status.NOT_FOUND.withDescription("Not found: Collection `" + name + "` doesn't exist!").asRuntimeException();
    }
    return c;
  }

  private PointsOperationResponse done() {
    // Always reports Completed and ignores the request's wait flag, whereas Qdrant answers
    // Acknowledged when the caller does not wait.
    return PointsOperationResponse.newBuilder().setResult(UpdateResult.newBuilder()
        .setOperationId(this.operations.incrementAndGet()).setStatus(UpdateStatus.Completed)).build();
  }

  /**
   * The points that pass the filter, closest to the query first (by id when there is no query).
   */
  private static List<ScoredPoint> nearest(Collection c, List<Float> query, Filter filter, Float threshold,
      long offset, long limit, WithPayloadSelector withPayload, boolean withVectors) {
    if (query != null) {
      check(query.size() == c.params.getSize(), "Vector dimension error: expected dim: " + c.params.getSize()
          + ", got " + query.size());
    }
    List<Float> unit = query == null ? null : normalise(query);
    List<ScoredPoint> hits = new ArrayList<>();
    for (PointStruct p : c.points.values()) {
      if (!matches(filter, p)) continue;
      float score = unit == null ? 0 : dot(unit, p.getVectors().getVector().getDense().getDataList());
      if (threshold != null && score < threshold) continue;
      ScoredPoint.Builder hit = ScoredPoint.newBuilder().setId(p.getId()).setScore(score).putAllPayload(payload(p, withPayload));
      if (withVectors) hit.setVectors(vectorsOf(p));
      hits.add(hit.build());
    }
    return hits.stream().sorted(Comparator.comparingDouble(ScoredPoint::getScore).reversed())
        .skip(offset).limit(limit).toList();
  }

  private static List<Float> normalise(List<Float> v) {
    double norm = Math.sqrt(dot(v, v));
    return norm == 0 ? v : v.stream().map(x -> (float) (x / norm)).toList();
  }

  private static float dot(List<Float> a, List<Float> b) {
    double sum = 0;
    for (int i = 0; i < a.size(); i++) sum += a.get(i) * (double) b.get(i);
    return (float) sum;
  }

  private static VectorsOutput vectorsOf(PointStruct p) {
    return VectorsOutput.newBuilder().setVector(VectorOutput.newBuilder()
        .setDense(p.getVectors().getVector().getDense())).build();
  }

  private static Map<String, Value> payload(PointStruct p, WithPayloadSelector selector) {
    return switch (selector.getSelectorOptionsCase()) {
      case ENABLE -> selector.getEnable() ? p.getPayloadMap() : Map.of();
      case INCLUDE -> keep(p.getPayloadMap(), selector.getInclude().getFieldsList()::contains);
      case EXCLUDE -> keep(p.getPayloadMap(), key -> !selector.getExclude().getFieldsList().contains(key));
      default -> Map.of();
    };
  }

  private static Map<String, Value> keep(Map<String, Value> payload, Predicate<String> key) {
    Map<String, Value> kept = new LinkedHashMap<>(payload);
    kept.keySet().removeIf(key.negate());
    return kept;
  }

  private static PointId canonical(PointId id) {
    if (id.hasNum()) return id;
    try {
      return PointId.newBuilder().setUuid(UUID.fromString(id.getUuid()).toString()).build();
    } catch (IllegalArgumentException ex) {
      throw Status.INVALID_ARGUMENT.withDescription("Unable to parse UUID: " + id.getUuid()).asRuntimeException();
    }
  }

  /**
   * Whether a point passes a filter; an empty filter passes every point.
   */
  private static boolean matches(Filter f, PointStruct p) {
    if (!f.getMustList().stream().allMatch(c -> matches(c, p))) return false;
    if (f.getMustNotList().stream().anyMatch(c -> matches(c, p))) return false;
    if (f.getShouldCount() > 0 && f.getShouldList().stream().noneMatch(c -> matches(c, p))) return false;
    return !f.hasMinShould()
        || f.getMinShould().getConditionsList().stream().filter(c -> matches(c, p)).count() >= f.getMinShould().getMinCount();
  }

  private static boolean matches(Condition c, PointStruct p) {
    Map<String, Value> payload = p.getPayloadMap();
    return switch (c.getConditionOneOfCase()) {
      case FILTER -> matches(c.getFilter(), p);
      case HAS_ID -> c.getHasId().getHasIdList().stream().anyMatch(id -> canonical(id).equals(p.getId()));
      case IS_NULL -> raw(payload, c.getIsNull().getKey()) instanceof Value v && v.hasNullValue();
      case IS_EMPTY -> values(payload, c.getIsEmpty().getKey()).stream().allMatch(Value::hasNullValue);
      case FIELD -> matches(c.getField(), values(payload, c.getField().getKey()));
      // Refuses nested conditions and any other kind not listed, which Qdrant evaluates.
      default -> throw Status.INVALID_ARGUMENT.withDescription("Condition not served: " + c.getConditionOneOfCase())
          .asRuntimeException();
    };
  }

  private static boolean matches(FieldCondition f, List<Value> values) {
    // Refuses geo, values count and datetime range field conditions, which Qdrant evaluates.
    check(!f.hasGeoBoundingBox() && !f.hasGeoRadius() && !f.hasGeoPolygon() && !f.hasValuesCount()
        && !f.hasDatetimeRange() && !f.hasIsEmpty() && !f.hasIsNull(), "Field condition not served on " + f.getKey());
    if (f.hasRange()) {
      Range r = f.getRange();
      return values.stream().filter(v -> v.hasIntegerValue() || v.hasDoubleValue())
          .mapToDouble(v -> v.hasIntegerValue() ? v.getIntegerValue() : v.getDoubleValue())
          .anyMatch(x -> (!r.hasLt() || x < r.getLt()) && (!r.hasGt() || x > r.getGt())
              && (!r.hasLte() || x <= r.getLte()) && (!r.hasGte() || x >= r.getGte()));
    }
    Match m = f.getMatch();
    return switch (m.getMatchValueCase()) {
      case KEYWORD -> values.stream().anyMatch(v -> v.hasStringValue() && v.getStringValue().equals(m.getKeyword()));
      case INTEGER -> values.stream().anyMatch(v -> v.hasIntegerValue() && v.getIntegerValue() == m.getInteger());
      case BOOLEAN -> values.stream().anyMatch(v -> v.hasBoolValue() && v.getBoolValue() == m.getBoolean());
      case TEXT, PHRASE -> values.stream().anyMatch(v -> v.hasStringValue()
          && v.getStringValue().contains(m.hasText() ? m.getText() : m.getPhrase()));
      case KEYWORDS -> values.stream().anyMatch(v -> v.hasStringValue() && m.getKeywords().getStringsList().contains(v.getStringValue()));
      case INTEGERS -> values.stream().anyMatch(v -> v.hasIntegerValue() && m.getIntegers().getIntegersList().contains(v.getIntegerValue()));
      case EXCEPT_KEYWORDS -> values.stream().anyMatch(v -> !(v.hasStringValue()
          && m.getExceptKeywords().getStringsList().contains(v.getStringValue())));
      case EXCEPT_INTEGERS -> values.stream().anyMatch(v -> !(v.hasIntegerValue()
          && m.getExceptIntegers().getIntegersList().contains(v.getIntegerValue())));
      default -> throw Status.INVALID_ARGUMENT.withDescription("Match not served on " + f.getKey()).asRuntimeException();
    };
  }

  /**
   * The value at a dotted key, or null when the payload has none.
   */
  private static Value raw(Map<String, Value> payload, String key) {
    Value v = null;
    for (String part : key.split("\\.")) {
      v = payload.get(part);
      if (v == null) return null;
      payload = v.getStructValue().getFieldsMap();
    }
    return v;
  }

  /**
   * The values at a dotted key, the items of a list each on its own.
   */
  private static List<Value> values(Map<String, Value> payload, String key) {
    Value v = raw(payload, key);
    return v == null ? List.of() : v.hasListValue() ? v.getListValue().getValuesList() : List.of(v);
  }

  /** A collection: its vector parameters, its points by id and its payload indexes. */
  private static final class Collection {

    private final VectorParams params;

    private final TreeMap<PointId, PointStruct> points = new TreeMap<>(ID_ORDER);

    private final Map<String, PayloadSchemaType> indexes = new TreeMap<>();

    private Collection(VectorParams params) {
      this.params = params;
    }
  }
}
