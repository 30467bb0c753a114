package com.obvavik.ai.health;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.ai.chat.AIChatRequest;
import com.obvavik.ai.client.OpenAiApiClient;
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

/**
 * Health checks for OpenAI models.
 *
 * @see AIModelCheck
 */
public final class OpenAIModelCheck extends AIModelCheckBase implements HealthCheckAction {

  /**
   * Creates a new health check for <code>model</code> and <code>provider</code>.
   *
   * @param model    the model configuration.
   * @param provider the provider.
   */
  public OpenAIModelCheck(ModelConfig model, ProviderConfig provider) {
    super(model, provider);
  }

  /**
   * Cache keyed on the provider name with a short TTL to limit calls to the provider's
   * listModels endpoint.
   */
  private static final Cache<String, List<String>> modelNamesCache = Caffeine.newBuilder()
      .expireAfterWrite(Duration.ofMinutes(1))
      .build();


  /**
   * Checks the model is defined and its name follows the expected naming conventions.
   *
   * @param modelName the name of the model to check, for example <code>gpt-4o-mini</code>
   *
   * @return the result of the health check.
   */
  @Override
  HealthCheck checkConfigOnly(String modelName) {
    // A non-empty url marks an OpenAI-compatible endpoint, so the OpenAI naming rules below are
    // not applied to it.
    String url = provider.getProperty("url", "");
    if (!url.isEmpty()) {
      return pass(HealthLevel.BASIC, "OpenAI-compatible model '" + modelName + "' is defined");
    }
    // A model name that does not follow OpenAI naming conventions is reported as a warning.
    boolean looksLikeOpenAI =
        modelName.startsWith("gpt-")
        || modelName.startsWith("chatgpt-")
        || (modelName.length() > 1 && modelName.charAt(0) == 'o' && Character.isDigit(modelName.charAt(1)));
    // "gpt-4o-mini" and "o3-mini" match. "o" alone and "omni" do not. The length guard keeps
    // charAt(1) in range.
    if (!looksLikeOpenAI) {
      return warn(HealthLevel.BASIC, "OpenAI model name '" + modelName + "' does not match expected naming conventions");
    }
    return pass(HealthLevel.BASIC, "OpenAI model '" + modelName + "' is defined");
  }

  /**
   * Checks the model is available on the provider by listing models.
   *
   * @param modelName the name of the model to check, for example <code>gpt-4o-mini</code>
   *
   * @return the result of the health check.
   */
  @Override
  HealthCheck checkModelAvailable(String modelName) {
    try {
      // The list may come from the cache for up to a minute, so a model added or removed on the
      // provider can be reported stale for that long.
      List<String> modelNames = getModelNames(provider);
      if (modelNames.contains(modelName)) {
        return pass(HealthLevel.STANDARD, "Model '" + modelName + "' is available on OpenAI");
      } else {
        return fail(HealthLevel.STANDARD, "Model not found on OpenAI");
      }
    } catch (Exception ex) {
      // Any failure while listing models is reported as a failed check rather than thrown to the
      // caller.
      return fail(HealthLevel.STANDARD, "Error communicating with OpenAI: " + ex.getMessage());
    }
  }

  /**
   * Checks a chat can be made on the model.
   *
   * @param modelName the name of the model to check, for example <code>gpt-4o-mini</code>
   *
   * @return the result of the health check.
   */
  @Override
  HealthCheck invokeModel(String modelName) {
    // Perform an inference request
    try {
      var client = new OpenAiApiClient(provider);
      var prompt = Prompt.of("test prompt").withId("openai-test");
      var request = new AIChatRequest(modelName, prompt);
      AIResponse response = client.chat(request);
      int code = response.getHttpCode();
      Exception error = response.getError();
      // A non-200 status and an error on the response both count as failure. A 200 with no error
      // passes without looking at the reply.
      if (code != 200 || error != null) {
        String message = error != null ? Errors.formatExceptionMessage(error) : "Unknown error";
        return fail(HealthLevel.DEEP, "OpenAI model invocation failed: " + code + " " + message);
      }
    } catch (Exception ex) {
      String message = Errors.formatExceptionMessage(ex);
      return fail(HealthLevel.DEEP, "Error communicating with OpenAI: " + message);
    }
    return pass(HealthLevel.DEEP, "Model '" + modelName + "' is available on OpenAI");
  }

  /**
   * Retrieves the names of available models using the provider configuration.
   * The names are cached with a very short expiry period of 1 minute. This reduces
   * the number of requests to the provider when checking the model's availability.
   *
   * @param provider the provider config
   *
   * @return the list of model names
   */
  public static List<String> getModelNames(ProviderConfig provider) {
    // Entries are keyed only on the provider name, so configs sharing a name share one list. If
    // listing throws, nothing is cached and the exception reaches the caller.
    return modelNamesCache.get(provider.name(), name -> {
      var client = new OpenAiApiClient(provider);
      var models = client.listModels();
      // The list built here cannot be modified, and callers receive the cached instance.
      return models.stream().map(ModelDescription::name).toList();
    });
  }
}
