/*
 * Implements the LangChain4j EmbeddingModel by invoking a Bedrock model over HTTP through a
 * LiteAwsClient built once in the constructor. embed and embedAll each create a Bedrock runtime
 * service for the configured region and hand every segment to generateEmbedding, which posts a
 * JSON body with the text and requested dimension, requires HTTP 200, reads the embedding array
 * and checks its length. embedAll sends one request per segment in input order, so a single
 * failure fails the whole batch. IO errors surface as UncheckedIOException and all other failures
 * as IllegalStateException.
 */
package com.obvavik.ai.embedding;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvavik.ai.config.EmbeddingConfig;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.obvavik.aws.AwsService;
import net.obvavik.aws.AwsServices;
import net.obvavik.aws.LiteAwsClient;
import net.obvavik.aws.LiteAwsConfig;
import net.obvavik.aws.LiteAwsRequest;
import net.obvavik.aws.LiteAwsResponse;
import net.obvavik.aws.Payload;
import net.obvavik.aws.Utils;

/** Amazon Titan embedding model using the LiteAWS client. */
public final class TitanEmbeddingModel implements EmbeddingModel {

  /** AWS configuration used to create Bedrock clients. */
  private final LiteAwsConfig awsConfig;

  /** Embedding configuration used to determine the model and dimension. */
  private final EmbeddingConfig embeddingConfig;

  /** Lite AWS client responsible for low-level communication. */
  private final LiteAwsClient client;

  /** Jackson mapper used for serialisation. */
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * Creates a new Titan embedding model.
   *
   * @param awsConfig       the AWS configuration
   * @param embeddingConfig the embedding configuration
   */
  public TitanEmbeddingModel(LiteAwsConfig awsConfig, EmbeddingConfig embeddingConfig) {
    this.awsConfig = Objects.requireNonNull(awsConfig, "awsConfig");
    this.embeddingConfig = Objects.requireNonNull(embeddingConfig, "embeddingConfig");
    // One client is shared by every request this model makes.
    this.client = new LiteAwsClient(awsConfig);
  }

  @Override
  public int dimension() {
    // The same configured value is sent as the requested size in each request body and used to
    // check the returned vector.
    return this.embeddingConfig.dimension();
  }

  public String modelName() {
    return this.embeddingConfig.model();
  }

  @Override
  public Response<Embedding> embed(TextSegment textSegment) {
    Objects.requireNonNull(textSegment, "textSegment");
    try {
      // A service descriptor is created per call from the configured region.
      AwsService bedrockRuntime = AwsServices.newBedrockRuntime(this.awsConfig.region());
      Embedding embedding = generateEmbedding(textSegment, dimension(), bedrockRuntime, modelName());
      return Response.from(embedding);
    } catch (IOException ex) {
      throw new UncheckedIOException("Failed to generate embedding using model " + modelName(), ex);
    } catch (Exception ex) {
      // Other failures, including the IllegalStateException from generateEmbedding, are wrapped
      // again with the model name.
      throw new IllegalStateException("Failed to generate embedding using model " + modelName(), ex);
    }
  }

  @Override
  public Response<List<Embedding>> embedAll(List<TextSegment> textSegments) {
    Objects.requireNonNull(textSegments, "textSegments");
    try {
      AwsService bedrockRuntime = AwsServices.newBedrockRuntime(this.awsConfig.region());
      List<Embedding> embeddings = new ArrayList<>(textSegments.size());
      // Requests run one after another, so result order matches input order, which
      // EmbeddingService relies on when pairing ids, embeddings and segments.
      for (TextSegment segment : textSegments) {
        embeddings.add(generateEmbedding(segment, dimension(), bedrockRuntime, modelName()));
      }
      return Response.from(embeddings);
    } catch (IOException ex) {
      throw new UncheckedIOException("Failed to generate embeddings using model " + modelName(), ex);
    } catch (Exception ex) {
      // A failure on any segment discards the embeddings already gathered for earlier ones.
      throw new IllegalStateException("Failed to generate embeddings using model " + modelName(), ex);
    }
  }

  private Embedding generateEmbedding(TextSegment segment, int dimension, AwsService bedrockRuntime, String modelId) throws IOException {
    ObjectNode body = mapper.createObjectNode();
    body.put("inputText", segment.text());
    body.put("dimensions", dimension);

    String jsonBody = mapper.writeValueAsString(body);
    Payload payload = new Payload("application/json", jsonBody);

    LiteAwsRequest request = LiteAwsRequest
        .newPostRequest(bedrockRuntime, "/model/" + Utils.uriEncode(modelId, false) + "/invoke", payload)
        .withHeader("Accept", "application/json");

    LiteAwsResponse response = this.client.fetch(request);
    // Any status other than 200 fails, with the response body included in the message.
    if (response.statusCode() != 200) {
      throw new IllegalStateException("Failed to generate embedding. HTTP " + response.statusCode()
          + ": " + response.bodyAsString());
    }

    JsonNode root = mapper.readTree(response.bodyAsString());
    JsonNode embeddingNode = root.path("embedding");

    // Jackson's path returns a missing node rather than null when the field is absent, so that
    // case fails here too.
    if (!embeddingNode.isArray()) {
      throw new IllegalStateException("Bedrock response does not contain a valid 'embedding' array");
    }

    float[] vector = new float[embeddingNode.size()];
    for (int i = 0; i < embeddingNode.size(); i++) {
      vector[i] = embeddingNode.get(i).floatValue();
    }
    // A non-positive configured dimension skips this check; for example a configured 256 with a
    // 1024-element reply throws.
    if (dimension > 0 && vector.length != dimension) {
      throw new IllegalStateException("Unexpected embedding dimension: expected " + dimension + " but got " + vector.length);
    }
    return new Embedding(vector);
  }
}
