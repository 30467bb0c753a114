package com.obvavik.ai.health;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.ai.util.JsonHelper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP calls of the provider checks: JSON in, JSON out.
 */
final class ProviderCalls {

  private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private ProviderCalls() {
  }

  /**
   * @param url     The URL.
   * @param json    The body to POST, <code>null</code> to GET.
   * @param headers Header names and values in turn.
   * @return The JSON answered.
   * @throws IOException If the provider cannot be reached or answers with an error (its message).
   */
  static JsonNode call(String url, String json, String... headers) throws IOException {
    HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
        .header("Accept", "application/json");
    // Headers come as name, value pairs; a trailing name without a value is ignored.
    for (int i = 0; i + 1 < headers.length; i += 2) {
      req.header(headers[i], headers[i + 1]);
    }
    if (json != null) req.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
    try {
      HttpResponse<String> res = HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
      // Any status but 200, including other 2xx codes, becomes an IOException carrying the status
      // and the message taken from the body.
      if (res.statusCode() != 200) {
        throw new IOException("HTTP " + res.statusCode() + " " + JsonHelper.extractMessage(res.body(), ""));
      }
      return MAPPER.readTree(res.body());
    } catch (InterruptedException ex) {
      // Restores the interrupt flag so callers still see the interruption after it is rethrown as
      // an IOException.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while calling " + url);
    }
  }

  /**
   * @param list  The JSON of a list of models.
   * @param array The field holding the models ("data", "models").
   * @param name  The field holding a model's name ("id", "name").
   * @return The names of the models.
   */
  static List<String> names(JsonNode list, String array, String name) {
    List<String> names = new ArrayList<>();
    // path() gives a missing node for an absent field, so a list without that array yields no
    // names rather than an error.
    for (JsonNode model : list.path(array)) {
      names.add(model.path(name).asText());
    }
    return names;
  }

  /**
   * @param value Any text.
   * @return It as a JSON string.
   */
  static String quote(String value) {
    return MAPPER.valueToTree(value).toString();
  }

}
