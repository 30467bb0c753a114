/*
 * Checks an Ollama embedding model at three levels. BASIC fails only on an empty model name,
 * STANDARD asks OllamaProviderCheck.hasModel whether the server has pulled it, and DEEP embeds the
 * text "test" and compares the vector's length with the configured dimension. Any exception
 * becomes a failure at the level of that step.
 */
package com.obvavik.ai.health;

import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.util.Errors;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;

/**
 * Health checks for an Ollama embedding model: it is pulled on the server, and its vectors have
 * the configured dimension.
 */
public final class OllamaEmbeddingCheck extends AIEmbeddingCheckBase {

  public OllamaEmbeddingCheck(EmbeddingConfig embedding, ProviderConfig provider) {
    super(embedding, provider);
  }

  @Override
  HealthCheck checkConfigOnly(String modelName) {
    if (modelName.isEmpty()) return fail(HealthLevel.BASIC, "Missing Ollama embedding model");
    return pass(HealthLevel.BASIC, "Ollama embedding model '" + modelName + "' is defined");
  }

  @Override
  HealthCheck checkModelAvailable(String modelName) {
    try {
      if (!OllamaProviderCheck.hasModel(this.provider, modelName)) {
        return fail(HealthLevel.STANDARD, "Embedding model not found on Ollama");
      }
      return pass(HealthLevel.STANDARD, "Embedding model '" + modelName + "' is available on Ollama");
    } catch (Exception ex) {
      return fail(HealthLevel.STANDARD, "Error communicating with Ollama: " + Errors.formatExceptionMessage(ex));
    }
  }

  @Override
  HealthCheck checkEmbeddingWorks(String modelName) {
    try {
      var answer = ProviderCalls.call(OllamaProviderCheck.url(this.provider) + "/api/embed",
          "{\"model\":" + ProviderCalls.quote(modelName) + ",\"input\":\"test\"}");
      // "embeddings" holds one vector for each input; with a single input the first is measured,
      // and a missing field counts as 0 dimensions.
      return EmbeddingChecks.dimension(this, answer.path("embeddings").path(0).size(), this.embedding.dimension());
    } catch (Exception ex) {
      return fail(HealthLevel.DEEP, "Ollama embedding failed: " + Errors.formatExceptionMessage(ex));
    }
  }

}
