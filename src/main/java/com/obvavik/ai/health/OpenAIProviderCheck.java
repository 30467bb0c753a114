package com.obvavik.ai.health;

import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.util.Errors;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;

import java.io.IOException;
import java.util.List;

/**
 * Checks that an OpenAI (or OpenAI-compatible) provider is configured and lists its models.
 */
public final class OpenAIProviderCheck extends AIProviderCheckBase {

  /** OpenAI's API, used when the provider names no URL. */
  static final String DEFAULT_URL = "https://api.openai.com/v1";

  public OpenAIProviderCheck(ProviderConfig config) {
    super(config);
  }

  @Override
  public HealthCheck checkConfig() {
    // OpenAI itself needs a key; a compatible server named by its URL may not
    if (this.config.getApiKey().isEmpty() && this.config.getProperty("url", "").isEmpty()) {
      return fail(HealthLevel.BASIC, "Missing OpenAI API key");
    }
    return pass(HealthLevel.BASIC, "OpenAI provider is configured");
  }

  @Override
  public HealthCheck checkAvailable() {
    try {
      // The count is the number of ids listed under "data".
      return pass(HealthLevel.STANDARD, "Found " + models(this.config).size() + " models on OpenAI");
    } catch (Exception ex) {
      return fail(HealthLevel.STANDARD, "Unable to connect to OpenAI: " + Errors.formatExceptionMessage(ex));
    }
  }

  /**
   * @param provider An OpenAI provider.
   * @return Its URL, without a trailing slash.
   */
  static String url(ProviderConfig provider) {
    // The default ends in /v1 and paths such as "/models" and "/embeddings" are appended to it, so
    // a custom URL must include any version path itself.
    return provider.getProperty("url", DEFAULT_URL).replaceAll("/+$", "");
  }

  /**
   * @param provider An OpenAI provider.
   * @return The names of its models.
   * @throws IOException If it cannot be reached.
   */
  static List<String> models(ProviderConfig provider) throws IOException {
    // The key is sent as a Bearer token even when it is empty, as it may be for a compatible
    // server named by its URL.
    return ProviderCalls.names(ProviderCalls.call(url(provider) + "/models", null, "Authorization", "Bearer " + provider.getApiKey()), "data", "id");
  }

}
