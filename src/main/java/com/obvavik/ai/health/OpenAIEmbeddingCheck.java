/*
 * Runs three checks of one OpenAI embedding model at rising levels. The BASIC check fails on an
 * empty name. The STANDARD check looks for the exact name among the ids listed by the provider's
 * /models. The DEEP check embeds one input and lets EmbeddingChecks.dimension compare the returned
 * vector's length with the configured dimension. Non-200 answers are raised by ProviderCalls.call
 * as IOException, and each caught exception becomes a failed check with its messages.
 */
package com.obvavik.ai.health;

import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.util.Errors;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;

/**
 * Health checks for an OpenAI embedding model: it is listed, and its vectors have the configured
 * dimension.
 */
public final class OpenAIEmbeddingCheck extends AIEmbeddingCheckBase {

  public OpenAIEmbeddingCheck(EmbeddingConfig embedding, ProviderConfig provider) {
    super(embedding, provider);
  }

  @Override
  HealthCheck checkConfigOnly(String modelName) {
    if (modelName.isEmpty()) return fail(HealthLevel.BASIC, "Missing OpenAI embedding model");
    return pass(HealthLevel.BASIC, "OpenAI embedding model '" + modelName + "' is defined");
  }

  @Override
  HealthCheck checkModelAvailable(String modelName) {
    try {
      // The match is exact: unlike the Ollama check, an untagged name gets no ":latest" fallback.
      if (!OpenAIProviderCheck.models(this.provider).contains(modelName)) {
        return fail(HealthLevel.STANDARD, "Embedding model not found on OpenAI");
      }
      return pass(HealthLevel.STANDARD, "Embedding model '" + modelName + "' is available on OpenAI");
    } catch (Exception ex) {
      return fail(HealthLevel.STANDARD, "Error communicating with OpenAI: " + Errors.formatExceptionMessage(ex));
    }
  }

  @Override
  HealthCheck checkEmbeddingWorks(String modelName) {
    String body = "{\"model\":" + ProviderCalls.quote(modelName) + ",\"input\":[\"test\"],\"dimensions\":" + this.embedding.dimension() + "}";
    try {
      var answer = ProviderCalls.call(OpenAIProviderCheck.url(this.provider) + "/embeddings", body,
          "Authorization", "Bearer " + this.provider.getApiKey());
      // If "data" is empty or absent, the chain of path calls ends on a missing node of size 0.
      // That 0 then goes to the dimension comparison instead of raising an exception.
      return EmbeddingChecks.dimension(this, answer.path("data").path(0).path("embedding").size(), this.embedding.dimension());
    } catch (Exception ex) {
      return fail(HealthLevel.DEEP, "OpenAI embedding failed: " + Errors.formatExceptionMessage(ex));
    }
  }

}
