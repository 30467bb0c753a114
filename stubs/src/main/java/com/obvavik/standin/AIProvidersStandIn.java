// Stand-in for the LLM providers (OpenAI, Ollama, Anthropic, AWS Bedrock), which cannot be
// reached from here: a small local server answering the calls the AI module makes.
package com.obvavik.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.langchain4j.model.embedding.onnx.allminilml6v2.AllMiniLmL6V2EmbeddingModel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers on localhost as the LLM providers would, each answer computed from its request:
 *
 * <ul>
 *   <li>OpenAI: <code>GET /v1/models</code>, <code>POST /v1/chat/completions</code>,
 *       <code>POST /v1/embeddings</code>;</li>
 *   <li>Ollama: <code>GET /api/tags</code>, <code>POST /api/chat</code>, <code>POST /api/embed</code>;</li>
 *   <li>Anthropic: <code>GET /v1/models</code> (with an <code>anthropic-version</code> header),
 *       <code>POST /v1/messages</code>;</li>
 *   <li>AWS Bedrock: <code>GET /foundation-models</code>, <code>GET /foundation-models/{id}</code>,
 *       <code>GET /inference-profiles</code>, <code>POST /model/{id}/invoke</code> (Anthropic
 *       messages or Titan embeddings), <code>POST /model/{id}/converse</code>.</li>
 * </ul>
 *
 * <p>It knows the models it is given. A chat's answer is made of the sentences of the request's
 * messages that share most words with the last question (or repeats the question when none does),
 * cut to the tokens asked for; tokens are counted as words. Embeddings are computed from the text by
 * all-MiniLM-L6-v2, in process, and fitted to the dimension asked for. Requests without a key or
 * signature (an <code>Authorization</code> or <code>x-api-key</code> header) are refused, but
 * Ollama's, which take none.
 *
 * <p>Start: <code>main</code>, with the port in the system property <code>ai.port</code> (default
 * 8095) and the models in <code>ai.models</code> (comma separated, default {@link #DEFAULT_MODELS}).
 * It starts the Qdrant stand-in ({@link QdrantStandIn}) with it, on the port in <code>qdrant.port</code>
 * (default 6334).
 */
public final class AIProvidersStandIn implements AutoCloseable {

  /** The models known when none are given. */
  public static final String DEFAULT_MODELS = "gpt-4o-mini,text-embedding-3-small,llama3.2,all-minilm,"
      + "claude-3-5-haiku-20241022,anthropic.claude-3-5-haiku-20241022-v1:0,amazon.titan-embed-text-v2:0,"
      + "claude-3-7-sonnet-20250219,anthropic.claude-3-7-sonnet-20250219-v1:0";

  private static final ObjectMapper JSON = new ObjectMapper();

  private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

  private static final Pattern BEDROCK_MODEL = Pattern.compile("/model/(.+)/(invoke|converse)");

  private static final Set<String> SMALL_WORDS = Set.of("a", "an", "the", "is", "are", "of", "to", "in", "on", "and", "or",
      "what", "which", "who", "how", "why", "does", "do", "it", "this", "that", "for", "with", "be", "as", "at", "by");

  /** Loaded on first use: the model takes a moment to load. */
  private static AllMiniLmL6V2EmbeddingModel embedder;

  private final HttpServer server;

  private final ExecutorService executor;

  private final List<String> models;

  /**
   * Starts the stand-in.
   *
   * @param port   The port on localhost, 0 for any free one.
   * @param models The names of the models it knows.
   * @throws IOException If the port cannot be opened.
   */
  public AIProvidersStandIn(int port, List<String> models) throws IOException {
    this.models = List.copyOf(models);
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    // Its threads load the embedding model with the class loader of this class (e.g. under mvn exec:java)
    this.executor = Executors.newFixedThreadPool(4, r -> {
      Thread t = new Thread(r, "ai-stand-in");
      t.setContextClassLoader(AIProvidersStandIn.class.getClassLoader());
      return t;
    });
    this.server.setExecutor(this.executor);
    this.server.createContext("/", this::handle);
    this.server.start();
  }

  /**
   * @return The port it listens to.
   */
  public int port() {
    return this.server.getAddress().getPort();
  }

  /**
   * @return Its base URL, e.g. "http://localhost:8095".
   */
  public String url() {
    return "http://localhost:" + port();
  }

  @Override
  public void close() {
    this.server.stop(0);
    this.executor.shutdown();
  }

  /**
   * Runs the stand-in until the process is stopped.
   *
   * @param args None.
   * @throws IOException If the port cannot be opened.
   */
  public static void main(String[] args) throws IOException {
    int port = Integer.getInteger("ai.port", 8095);
    List<String> models = Arrays.asList(System.getProperty("ai.models", DEFAULT_MODELS).split("\\s*,\\s*"));
    AIProvidersStandIn standIn = new AIProvidersStandIn(port, models);
    System.out.println("LLM providers' stand-in at " + standIn.url() + " with models " + models);
    System.out.println("Qdrant stand-in (gRPC) at localhost:" + QdrantStandIn.start(Integer.getInteger("qdrant.port", 6334)));
  }

  private void handle(HttpExchange ex) throws IOException {
    try (ex) {
      String path = ex.getRequestURI().getRawPath();
      boolean post = "POST".equals(ex.getRequestMethod());
      JsonNode body = post ? JSON.readTree(ex.getRequestBody().readAllBytes()) : JSON.createObjectNode();
      if (body == null) body = JSON.createObjectNode();
      String auth = header(ex, "Authorization") + header(ex, "x-api-key");
      if (auth.isBlank() && !path.startsWith("/api/")) {
        send(ex, 401, error("authentication_error", "No API key or signature"));
        return;
      }
      Matcher bedrock = BEDROCK_MODEL.matcher(path);
      if (!header(ex, "anthropic-version").isEmpty() && path.equals("/v1/models")) send(ex, 200, anthropicModels());
      else if (path.equals("/v1/models")) send(ex, 200, openAiModels());
      else if (path.equals("/api/tags")) send(ex, 200, ollamaTags());
      else if (path.startsWith("/foundation-models")) foundationModels(ex, path);
      else if (path.equals("/inference-profiles")) send(ex, 200, inferenceProfiles(ex));
      else if (!post) send(ex, 404, error("not_found_error", "No route " + path));
      else if (bedrock.matches()) bedrockInvoke(ex, decode(bedrock.group(1)), bedrock.group(2), body);
      else if (!knows(body.path("model").asText()) && path.startsWith("/api/")) {
        send(ex, 404, JSON.createObjectNode().put("error", "model '" + body.path("model").asText() + "' not found"));
      } else if (!knows(body.path("model").asText())) send(ex, 404, error("not_found_error", "model: " + body.path("model").asText()));
      else if (path.equals("/v1/chat/completions")) send(ex, 200, openAiChat(body));
      else if (path.equals("/v1/embeddings")) send(ex, 200, openAiEmbeddings(body));
      else if (path.equals("/v1/messages")) send(ex, 200, anthropicMessage(body, body.path("model").asText()));
      else if (path.equals("/api/chat")) send(ex, 200, ollamaChat(body));
      else if (path.equals("/api/embed")) send(ex, 200, ollamaEmbed(body));
      else send(ex, 404, error("not_found_error", "No route " + path));
    } catch (RuntimeException | IOException | LinkageError e) {
      send(ex, 400, error("invalid_request_error", e.toString()));
    }
  }

  // Models ---------------------------------------------------------------------------------------

  private boolean knows(String model) {
    return this.models.contains(model) || this.models.contains(model.replaceFirst(":latest$", ""));
  }

  private ObjectNode openAiModels() {
    ObjectNode list = JSON.createObjectNode().put("object", "list");
    ArrayNode data = list.putArray("data");
    for (String m : this.models) data.addObject().put("id", m).put("object", "model").put("created", 0).put("owned_by", "stand-in");
    return list;
  }

  private ObjectNode anthropicModels() {
    ObjectNode list = JSON.createObjectNode();
    ArrayNode data = list.putArray("data");
    for (String m : this.models) data.addObject().put("type", "model").put("id", m).put("display_name", m).put("created_at", "2025-01-01T00:00:00Z");
    list.put("has_more", false);
    if (!this.models.isEmpty()) list.put("first_id", this.models.get(0)).put("last_id", this.models.get(this.models.size() - 1));
    return list;
  }

  private ObjectNode ollamaTags() {
    ObjectNode list = JSON.createObjectNode();
    ArrayNode data = list.putArray("models");
    for (String m : this.models) {
      String name = m.contains(":") ? m : m + ":latest";
      data.addObject().put("name", name).put("model", name).put("modified_at", "2025-01-01T00:00:00Z").put("size", 0)
          .put("digest", UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
    }
    return list;
  }

  // Bedrock --------------------------------------------------------------------------------------

  private void foundationModels(HttpExchange ex, String path) throws IOException {
    String region = region(ex);
    if (path.equals("/foundation-models")) {
      ObjectNode list = JSON.createObjectNode();
      ArrayNode summaries = list.putArray("modelSummaries");
      for (String m : this.models) summaries.addObject().put("modelId", m).put("modelArn", arn(region, m));
      send(ex, 200, list);
      return;
    }
    String id = decode(path.substring("/foundation-models/".length()));
    if (!this.models.contains(id)) {
      send(ex, 404, JSON.createObjectNode().put("message", "Could not resolve the foundation model from the provided model identifier."));
      return;
    }
    ObjectNode details = JSON.createObjectNode();
    details.putObject("modelDetails").put("modelId", id).put("modelArn", arn(region, id));
    send(ex, 200, details);
  }

  private ObjectNode inferenceProfiles(HttpExchange ex) {
    String region = region(ex);
    ObjectNode list = JSON.createObjectNode();
    ArrayNode profiles = list.putArray("inferenceProfileSummaries");
    for (String m : this.models) {
      ObjectNode profile = profiles.addObject().put("inferenceProfileId", region.substring(0, 2) + "." + m);
      profile.putArray("models").addObject().put("modelArn", arn(region, m));
    }
    return list;
  }

  private void bedrockInvoke(HttpExchange ex, String id, String action, JsonNode body) throws IOException {
    // A model, an inference profile ("us.model") or a profile's ARN (".../inference-profile/us.model")
    String model = id.substring(id.lastIndexOf('/') + 1);
    if (!this.models.contains(model)) model = model.substring(model.indexOf('.') + 1);
    if (!this.models.contains(model)) {
      send(ex, 404, JSON.createObjectNode().put("message", "The provided model identifier is invalid."));
    } else if (action.equals("converse")) {
      send(ex, 200, converse(body));
    } else if (body.has("inputText")) {
      String text = body.path("inputText").asText();
      ObjectNode answer = JSON.createObjectNode().put("inputTextTokenCount", tokens(text));
      vector(answer.putArray("embedding"), text, body.path("dimensions").asInt(0));
      send(ex, 200, answer);
    } else {
      send(ex, 200, anthropicMessage(body, model));
    }
  }

  private ObjectNode converse(JsonNode body) {
    List<String> texts = new ArrayList<>();
    for (JsonNode s : body.path("system")) texts.add(s.path("text").asText());
    for (JsonNode m : body.path("messages")) {
      for (JsonNode c : m.path("content")) texts.add(c.path("text").asText());
    }
    String reply = reply(texts, body.path("inferenceConfig").path("maxTokens").asInt(0));
    ObjectNode answer = JSON.createObjectNode();
    ObjectNode message = answer.putObject("output").putObject("message").put("role", "assistant");
    message.putArray("content").addObject().put("text", reply);
    answer.put("stopReason", "end_turn");
    usage(answer.putObject("usage"), "inputTokens", "outputTokens", texts, reply).put("totalTokens", tokens(String.join(" ", texts)) + tokens(reply));
    return answer;
  }

  private static String region(HttpExchange ex) {
    // Credential=KEY/20250101/us-east-1/bedrock/aws4_request
    Matcher m = Pattern.compile("Credential=[^/]*/\\d+/([^/]+)/").matcher(header(ex, "Authorization"));
    return m.find() ? m.group(1) : "us-east-1";
  }

  private static String arn(String region, String model) {
    return "arn:aws:bedrock:" + region + "::foundation-model/" + model;
  }

  // Chats ----------------------------------------------------------------------------------------

  private static ObjectNode openAiChat(JsonNode body) {
    List<String> texts = messageTexts(body.path("messages"));
    int max = body.path("max_completion_tokens").asInt(body.path("max_tokens").asInt(0));
    String reply = reply(texts, max);
    ObjectNode answer = JSON.createObjectNode().put("id", "chatcmpl-" + UUID.randomUUID()).put("object", "chat.completion")
        .put("created", Instant.now().getEpochSecond()).put("model", body.path("model").asText());
    ObjectNode choice = answer.putArray("choices").addObject().put("index", 0);
    choice.putObject("message").put("role", "assistant").put("content", reply);
    choice.put("finish_reason", "stop");
    usage(answer.putObject("usage"), "prompt_tokens", "completion_tokens", texts, reply).put("total_tokens", tokens(String.join(" ", texts)) + tokens(reply));
    return answer;
  }

  private static ObjectNode anthropicMessage(JsonNode body, String model) {
    List<String> texts = new ArrayList<>();
    JsonNode system = body.path("system");
    if (system.isTextual()) texts.add(system.asText());
    else for (JsonNode s : system) texts.add(s.path("text").asText());
    texts.addAll(messageTexts(body.path("messages")));
    String reply = reply(texts, body.path("max_tokens").asInt(0));
    ObjectNode answer = JSON.createObjectNode().put("id", "msg_" + UUID.randomUUID().toString().replace("-", ""))
        .put("type", "message").put("role", "assistant").put("model", model);
    answer.putArray("content").addObject().put("type", "text").put("text", reply);
    answer.put("stop_reason", "end_turn").putNull("stop_sequence");
    usage(answer.putObject("usage"), "input_tokens", "output_tokens", texts, reply);
    return answer;
  }

  private static ObjectNode ollamaChat(JsonNode body) {
    List<String> texts = messageTexts(body.path("messages"));
    String reply = reply(texts, body.path("options").path("num_predict").asInt(0));
    ObjectNode answer = JSON.createObjectNode().put("model", body.path("model").asText()).put("created_at", Instant.now().toString());
    answer.putObject("message").put("role", "assistant").put("content", reply);
    answer.put("done", true).put("done_reason", "stop");
    usage(answer, "prompt_eval_count", "eval_count", texts, reply);
    return answer;
  }

  /**
   * @param messages Messages whose content is a text or a list of parts.
   * @return Their texts, in order.
   */
  private static List<String> messageTexts(JsonNode messages) {
    List<String> texts = new ArrayList<>();
    for (JsonNode m : messages) {
      JsonNode content = m.path("content");
      if (content.isTextual()) texts.add(content.asText());
      else for (JsonNode part : content) if (part.has("text")) texts.add(part.path("text").asText());
    }
    return texts;
  }

  /**
   * @param texts The texts of the request, the question last (or the last paragraph of the last
   *              text that ends with "?", after its context).
   * @param max   The most tokens (words) of the answer, 0 for no limit.
   * @return The sentences of the earlier texts that share most words with the question (up to
   *         three, in their order), or the question repeated when none shares a word.
   */
  static String reply(List<String> texts, int max) {
    String question = texts.isEmpty() ? "" : texts.get(texts.size() - 1);
    List<String> context = new ArrayList<>(texts.subList(0, Math.max(0, texts.size() - 1)));
    // A question may follow its context in the same message: its last paragraph that ends with "?"
    String[] paragraphs = question.split("\\n\\s*\\n");
    for (int i = paragraphs.length - 1; i > 0; i--) {
      if (paragraphs[i].trim().endsWith("?")) {
        context.add(String.join("\n\n", Arrays.copyOf(paragraphs, i)));
        question = paragraphs[i];
        break;
      }
    }
    Set<String> asked = words(question);
    asked.removeAll(SMALL_WORDS);
    List<String> sentences = new ArrayList<>();
    for (String text : context) {
      for (String s : text.split("(?<=[.!?])\\s+|\\n+")) if (!s.isBlank()) sentences.add(s.trim());
    }
    int best = 0;
    for (String s : sentences) best = Math.max(best, shared(s, asked));
    List<String> chosen = new ArrayList<>();
    for (String s : sentences) {
      if (best > 0 && shared(s, asked) == best && chosen.size() < 3 && !chosen.contains(s)) chosen.add(s);
    }
    String reply = chosen.isEmpty() ? "You asked: " + question.trim() : String.join(" ", chosen);
    if (max > 0) {
      String[] words = reply.split("\\s+");
      if (words.length > max) reply = String.join(" ", Arrays.copyOf(words, max));
    }
    return reply;
  }

  private static int shared(String sentence, Set<String> asked) {
    Set<String> words = words(sentence);
    words.retainAll(asked);
    return words.size();
  }

  private static Set<String> words(String text) {
    Set<String> words = new LinkedHashSet<>();
    Matcher m = WORD.matcher(text.toLowerCase(Locale.ROOT));
    while (m.find()) words.add(m.group());
    return words;
  }

  private static int tokens(String text) {
    int count = 0;
    Matcher m = WORD.matcher(text);
    while (m.find()) count++;
    return count;
  }

  private static ObjectNode usage(ObjectNode usage, String in, String out, List<String> texts, String reply) {
    return usage.put(in, tokens(String.join(" ", texts))).put(out, tokens(reply));
  }

  // Embeddings -----------------------------------------------------------------------------------

  private static ObjectNode openAiEmbeddings(JsonNode body) {
    List<String> inputs = inputs(body.path("input"));
    ObjectNode answer = JSON.createObjectNode().put("object", "list").put("model", body.path("model").asText());
    ArrayNode data = answer.putArray("data");
    for (int i = 0; i < inputs.size(); i++) {
      vector(data.addObject().put("object", "embedding").put("index", i).putArray("embedding"), inputs.get(i), body.path("dimensions").asInt(0));
    }
    int count = tokens(String.join(" ", inputs));
    answer.putObject("usage").put("prompt_tokens", count).put("total_tokens", count);
    return answer;
  }

  private static ObjectNode ollamaEmbed(JsonNode body) {
    List<String> inputs = inputs(body.path("input"));
    ObjectNode answer = JSON.createObjectNode().put("model", body.path("model").asText());
    ArrayNode embeddings = answer.putArray("embeddings");
    for (String input : inputs) vector(embeddings.addArray(), input, body.path("dimensions").asInt(0));
    answer.put("prompt_eval_count", tokens(String.join(" ", inputs)));
    return answer;
  }

  private static List<String> inputs(JsonNode input) {
    List<String> inputs = new ArrayList<>();
    if (input.isTextual()) inputs.add(input.asText());
    else for (JsonNode i : input) inputs.add(i.asText());
    return inputs;
  }

  /**
   * Adds the embedding of a text: all-MiniLM-L6-v2's vector (384 values), cut or padded with zeros
   * to the dimension asked for and normalized again.
   */
  private static void vector(ArrayNode out, String text, int dimension) {
    float[] v = embedder().embed(text).content().vector();
    float[] fitted = Arrays.copyOf(v, dimension > 0 ? dimension : v.length);
    double norm = 0;
    for (float f : fitted) norm += f * f;
    norm = Math.sqrt(norm);
    for (float f : fitted) out.add(norm == 0 ? f : (float) (f / norm));
  }

  private static synchronized AllMiniLmL6V2EmbeddingModel embedder() {
    if (embedder == null) {
      // The tokenizer's library (DJL) would otherwise ask the network whether it runs on EC2
      System.setProperty("OPT_OUT_TRACKING", "true");
      System.setProperty("ai.djl.offline", "true");
      embedder = new AllMiniLmL6V2EmbeddingModel();
    }
    return embedder;
  }

  // HTTP -----------------------------------------------------------------------------------------

  private static String header(HttpExchange ex, String name) {
    String value = ex.getRequestHeaders().getFirst(name);
    return value == null ? "" : value;
  }

  private static String decode(String value) {
    return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  private static ObjectNode error(String type, String message) {
    ObjectNode error = JSON.createObjectNode().put("type", "error");
    error.putObject("error").put("type", type).put("message", message);
    return error;
  }

  private static void send(HttpExchange ex, int status, JsonNode json) throws IOException {
    byte[] bytes = JSON.writeValueAsBytes(json);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

}
