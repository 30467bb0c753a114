// Small replacement of an outside library (ai.anthropic, the maker's Anthropic client), written from its callers.
package net.obvavik.ai.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvavik.ai.client.bedrock.model.ErrorResponse;
import com.obvavik.ai.client.bedrock.model.MessageResponse;
import com.obvavik.ai.client.bedrock.model.Response;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls the Anthropic API (the Messages API and the model list) at the base URL of its
 * configuration, with its key.
 */
public final class AnthropicApi {

  /** Anthropic's own base URL. */
  public static final String DEFAULT_URL = "https://api.anthropic.com";

  /** The API version sent with each call. */
  public static final String VERSION = "2023-06-01";

  private static final ObjectMapper JSON = new ObjectMapper();

  private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

  private final String apiKey;

  private final String baseUrl;

  /**
   * @param apiKey The API key.
   */
  public AnthropicApi(String apiKey) {
    this(apiKey, DEFAULT_URL);
  }

  /**
   * @param apiKey  The API key.
   * @param baseUrl The base URL of the API, e.g. "https://api.anthropic.com".
   */
  public AnthropicApi(String apiKey, String baseUrl) {
    this.apiKey = apiKey;
    this.baseUrl = baseUrl.replaceAll("/+$", "");
  }

  /**
   * Creates a message: <code>POST /v1/messages</code>.
   *
   * @param request The request.
   * @return The message, or the error the API answered with.
   * @throws ClaudeException If the API cannot be reached or its answer read.
   */
  public Response<MessageResponse> postMessage(ClaudeRequest request) throws ClaudeException {
    try {
      HttpResponse<String> response = send(newRequest("/v1/messages")
          .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(toJson(request)))));
      if (response.statusCode() == 200) {
        return new Response<>(200, JSON.readValue(response.body(), MessageResponse.class));
      }
      return Response.error(response.statusCode(), JSON.readValue(response.body(), ErrorResponse.class));
    } catch (IOException ex) {
      throw new ClaudeException("Unable to call the Anthropic API at " + this.baseUrl, ex);
    }
  }

  /**
   * Lists the models: <code>GET /v1/models</code>.
   *
   * @return The ids of the models.
   * @throws ClaudeException If the API cannot be reached, refuses the call or its answer cannot be read.
   */
  public List<String> listModels() throws ClaudeException {
    try {
      HttpResponse<String> response = send(newRequest("/v1/models?limit=1000").GET());
      if (response.statusCode() != 200) {
        ErrorResponse error = JSON.readValue(response.body(), ErrorResponse.class);
        throw new IOException(response.statusCode() + " " + error);
      }
      List<String> ids = new ArrayList<>();
      for (JsonNode model : JSON.readTree(response.body()).path("data")) ids.add(model.path("id").asText());
      return ids;
    } catch (IOException ex) {
      throw new ClaudeException("Unable to list the models of the Anthropic API at " + this.baseUrl, ex);
    }
  }

  private HttpRequest.Builder newRequest(String path) {
    return HttpRequest.newBuilder(URI.create(this.baseUrl + path))
        .timeout(Duration.ofSeconds(120))
        .header("x-api-key", this.apiKey)
        .header("anthropic-version", VERSION)
        .header("content-type", "application/json");
  }

  private static HttpResponse<String> send(HttpRequest.Builder request) throws IOException {
    try {
      return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted", ex);
    }
  }

  private static ObjectNode toJson(ClaudeRequest request) {
    ObjectNode json = JSON.createObjectNode().put("model", request.getModel()).put("max_tokens", request.getMaxTokens());
    if (request.getSystem() != null) json.put("system", request.getSystem());
    if (request.getTemperature() > 0) json.put("temperature", request.getTemperature());
    if (request.getUserId() != null) json.putObject("metadata").put("user_id", request.getUserId());
    ArrayNode messages = json.putArray("messages");
    for (ClaudeMessage m : request.getUserMessages()) {
      ObjectNode message = messages.addObject().put("role", m.getRoleAsString());
      ArrayNode contents = message.putArray("content");
      for (ClaudeContent c : m.getContents()) {
        ObjectNode content = contents.addObject().put("type", c.getTypeAsString());
        if (c.getType() == ClaudeContent.Type.TEXT) {
          content.put("text", c.getText());
        } else {
          content.putObject("source").put("type", "base64").put("media_type", c.getMediaType()).put("data", c.getBytesAsBase64());
        }
      }
    }
    return json;
  }

}
