/*
 * Runs three checks of one Ollama model at rising levels. The BASIC check passes whenever it is
 * reached. The STANDARD check asks the server's /api/tags list through
 * OllamaProviderCheck.hasModel. The DEEP check posts a one-message chat and passes only if the
 * answer holds message.content. Any exception from the network or the JSON becomes a failed check
 * carrying its chain of messages, so callers get a result rather than an exception.
 */
package com.obvavik.ai.health;

import com.obvavik.ai.config.ModelConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.util.Errors;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

/**
 * Health checks for Ollama models: the model is pulled on the server, and answers a chat.
 */
public final class OllamaModelCheck extends AIModelCheckBase implements HealthCheckAction {

  public OllamaModelCheck(ModelConfig model, ProviderConfig provider) {
    super(model, provider);
  }

  @Override
  HealthCheck checkConfigOnly(String modelName) {
    return pass(HealthLevel.BASIC, "Ollama model '" + modelName + "' is defined");
  }

  @Override
  HealthCheck checkModelAvailable(String modelName) {
    try {
      if (!OllamaProviderCheck.hasModel(this.provider, modelName)) {
        return fail(HealthLevel.STANDARD, "Model not found on Ollama");
      }
      return pass(HealthLevel.STANDARD, "Model '" + modelName + "' is available on Ollama");
    } catch (Exception ex) {
      return fail(HealthLevel.STANDARD, "Error communicating with Ollama: " + Errors.formatExceptionMessage(ex));
    }
  }

  @Override
  HealthCheck invokeModel(String modelName) {
    // The name goes through quote so that quotes or backslashes in it stay valid JSON. With stream
    // false, the server answers with one JSON object, which call parses whole.
    String body = "{\"model\":" + ProviderCalls.quote(modelName)
        + ",\"stream\":false,\"messages\":[{\"role\":\"user\",\"content\":\"test prompt\"}]}";
    try {
      var answer = ProviderCalls.call(OllamaProviderCheck.url(this.provider) + "/api/chat", body);
      // path returns a missing node instead of null, so an answer without "message" fails here
      // rather than throwing.
      if (!answer.path("message").has("content")) {
        return fail(HealthLevel.DEEP, "Ollama model invocation failed: no message");
      }
      return pass(HealthLevel.DEEP, "Model '" + modelName + "' answers on Ollama");
    } catch (Exception ex) {
      return fail(HealthLevel.DEEP, "Ollama model invocation failed: " + Errors.formatExceptionMessage(ex));
    }
  }

}
