package com.obvavik.ai.health;

import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.util.Errors;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;

/**
 * Checks that an Ollama server is configured and answers with its models.
 */
public final class OllamaProviderCheck extends AIProviderCheckBase {

  /** The URL of a local Ollama server, used when the provider names none. */
  static final String DEFAULT_URL = "http://localhost:11434";

  public OllamaProviderCheck(ProviderConfig config) {
    super(config);
  }

  @Override
  public HealthCheck checkConfig() {
    // No setting is required, so BASIC always passes; the URL shown is the default when none is
    // set.
    return pass(HealthLevel.BASIC, "Ollama provider is configured at " + url(this.config));
  }

  @Override
  public HealthCheck checkAvailable() {
    try {
      // A reply without "models" counts 0 and still passes.
      int count = ProviderCalls.call(url(this.config) + "/api/tags", null).path("models").size();
      return pass(HealthLevel.STANDARD, "Found " + count + " models on Ollama");
    } catch (Exception ex) {
      return fail(HealthLevel.STANDARD, "Unable to connect to Ollama: " + Errors.formatExceptionMessage(ex));
    }
  }

  /**
   * @param provider An Ollama provider.
   * @return Its URL, without a trailing slash.
   */
  static String url(ProviderConfig provider) {
    return provider.getProperty("url", DEFAULT_URL).replaceAll("/+$", "");
  }

  /**
   * @param provider An Ollama provider.
   * @param model    A model name, e.g. "llama3.2".
   * @return <code>true</code> if the server has it (untagged names are "latest").
   * @throws java.io.IOException If the server cannot be reached.
   */
  static boolean hasModel(ProviderConfig provider, String model) throws java.io.IOException {
    // Nothing is cached: every call fetches the tag list again.
    var names = ProviderCalls.names(ProviderCalls.call(url(provider) + "/api/tags", null), "models", "name");
    // A name with a tag must match exactly: "llama3.2" matches "llama3.2:latest", but
    // "llama3.2:1b" matches only itself.
    return names.contains(model) || (!model.contains(":") && names.contains(model + ":latest"));
  }

}
