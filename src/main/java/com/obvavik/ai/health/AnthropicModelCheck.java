/*
 * Health check for a model on an Anthropic provider. The config stage inspects only the name
 * prefix, the availability stage looks the name up in the provider's model list, and the deep
 * stage sends a short chat request. Model lists are held in a static cache shared by all
 * instances, so checks repeated within a minute reuse one listing.
 */
package com.obvavik.ai.health;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.ai.chat.AIChatRequest;
import com.obvavik.ai.anthropic.AnthropicApiClient;
import com.obvavik.ai.config.ModelConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.prompt.Prompt;
import com.obvavik.ai.util.Errors;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import dev.langchain4j.model.catalog.ModelDescription;

import java.time.Duration;
import java.util.List;

public class AnthropicModelCheck extends AIModelCheckBase implements HealthCheckAction {

  /**
   * Keyed by provider name, with each entry expiring one minute after it is loaded; providers that
   * share a name also share one entry.
   */
  private static final Cache<String, List<String>> modelNamesCache = Caffeine.newBuilder()
      .expireAfterWrite(Duration.ofMinutes(1))
      .build();

  public AnthropicModelCheck(ModelConfig model, ProviderConfig provider) {
    super(model, provider);
  }

  @Override
  public HealthCheck checkConfigOnly(String modelName) {
    // A name without the prefix only produces a warning, not a failure.
    if (!modelName.startsWith("claude-")) {
      return warn(HealthLevel.BASIC, "Anthropic model names should start with 'claude-'");
    }
    return pass(HealthLevel.BASIC, "Anthropic model is defined, but not checked for basic health level");
  }

  @Override
  public HealthCheck checkModelAvailable(String modelName) {
    try {
      // An exception thrown by the listing call inside the cache loader reaches the catch below
      // and becomes a STANDARD failure. Caffeine stores no entry for a failed load, so the next
      // check retries the listing.
      List<String> modelNames = getModelNames(this.provider);
      if (!modelNames.contains(modelName)) {
        return fail(HealthLevel.STANDARD, "Model not found on Anthropic");
      }
    } catch (Exception ex) {
      String message = Errors.formatExceptionMessage(ex);
      return fail(HealthLevel.STANDARD, "Error communicating with Anthropic: " + message);
    }
    return pass(HealthLevel.STANDARD, "Model '" + modelName + "' is available on Anthropic");
  }

  @Override
  HealthCheck invokeModel(String modelName) {
    try {
      AnthropicApiClient client = new AnthropicApiClient(this.provider);
      Prompt prompt = Prompt.of("test prompt").withId("anthropic-test");
      AIChatRequest request = new AIChatRequest(modelName, prompt);
      AIResponse response = client.chat(request);
      int code = response.getHttpCode();
      Exception error = response.getError();
      // A non-200 status with no error object reports "Unknown error", giving for example
      // "Anthropic model invocation failed: 500 Unknown error".
      if (code != 200 || error != null) {
        String message = error != null ? Errors.formatExceptionMessage(error) : "Unknown error";
        return fail(HealthLevel.DEEP, "Anthropic model invocation failed: " + code + " "+message);
      }
    } catch (Exception ex) {
      String message = Errors.formatExceptionMessage(ex);
      return fail(HealthLevel.DEEP, "Error communicating with Anthropic: " + message);
    }
    return pass(HealthLevel.DEEP, "Model '" + modelName + "' is available on Anthropic");
  }

  private static List<String> getModelNames(ProviderConfig provider) {
    // The loader runs only when the name is absent or expired. The list holds just the name of
    // each model description, and checkModelAvailable matches against it by exact string.
    return modelNamesCache.get(provider.name(), name -> {
      AnthropicApiClient client = new AnthropicApiClient(provider);
      List<ModelDescription> models = client.listModels();
      return models.stream().map(ModelDescription::name).toList();
    });
  }

}
