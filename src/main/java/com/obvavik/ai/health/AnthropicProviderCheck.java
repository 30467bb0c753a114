package com.obvavik.ai.health;

import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.util.Errors;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;

/**
 * Checks that an Anthropic provider has a key and lists its models.
 */
public final class AnthropicProviderCheck extends AIProviderCheckBase {

  /** Anthropic's API (the path /v1/... follows), used when the provider names no URL. */
  static final String DEFAULT_URL = "https://api.anthropic.com";

  public AnthropicProviderCheck(ProviderConfig config) {
    super(config);
  }

  @Override
  public HealthCheck checkConfig() {
    if (this.config.getApiKey().isEmpty()) {
      return fail(HealthLevel.BASIC, "Missing Anthropic API key");
    }
    return pass(HealthLevel.BASIC, "Anthropic provider is configured");
  }

  @Override
  public HealthCheck checkAvailable() {
    String url = this.config.getProperty("url", DEFAULT_URL).replaceAll("/+$", "");
    try {
      var list = ProviderCalls.call(url + "/v1/models", null, "x-api-key", this.config.getApiKey(), "anthropic-version", "2023-06-01");
      // The count is the size of the "data" array; a reply without it counts 0 and still passes.
      return pass(HealthLevel.STANDARD, "Found " + list.path("data").size() + " models on Anthropic");
    } catch (Exception ex) {
      return fail(HealthLevel.STANDARD, "Unable to connect to Anthropic: " + Errors.formatExceptionMessage(ex));
    }
  }

}
