/*
 * Abstract base for embedding-model health checks that run in up to three escalating stages, which
 * subclasses implement: config validation, a remote availability lookup, and a real embedding
 * call. The final execute method decides how far to go from the requested level and stops at the
 * first stage that is not successful. The pass, warn and fail overrides also record whether the
 * embedding server is reachable in the shared AIState singleton, so results a subclass builds
 * through them update that flag.
 */
package com.obvavik.ai.health;

import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.core.AIState;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.util.Objects;
import java.util.Set;

public abstract class AIEmbeddingCheckBase implements HealthCheckAction {

  protected final EmbeddingConfig embedding;
  protected final ProviderConfig provider;

  protected AIEmbeddingCheckBase(EmbeddingConfig embedding, ProviderConfig provider) {
    // Both are required, so a null config or provider throws NullPointerException when the check
    // is built.
    this.embedding = Objects.requireNonNull(embedding);
    this.provider = Objects.requireNonNull(provider);
  }

  @Override
  public final String id() {
    return this.provider.type()+"-embedding:" + this.embedding.model();
  }

  @Override
  public final String category() {
    return "ai";
  }

  @Override
  public final String target() {
    return "embedding:" + provider.type();
  }

  @Override
  public Set<String> dependencies() {
    // Returns a single entry built from the provider name; for example, a provider named "local"
    // yields "provider:local".
    return Set.of("provider:" + this.provider.name());
  }

  @Override
  public final HealthCheck execute(HealthLevel level) {
    String modelName = this.embedding.model();

    // Validation of config
    HealthCheck basic = checkConfigOnly(modelName);
    // Stage two runs only when the config stage succeeded and the level is above BASIC. At
    // STANDARD, the result of checkModelAvailable is returned whatever it is, because the level
    // test below skips stage three.
    if (basic.isSuccessful() && level != HealthLevel.BASIC) {

      // Check in remote service
      HealthCheck standard = checkModelAvailable(modelName);
      if (standard.isSuccessful() && level != HealthLevel.STANDARD) {

        // Test it!
        return checkEmbeddingWorks(modelName);
      } else {
        return standard;
      }
    } else {
      return basic;
    }
  }

  abstract HealthCheck checkConfigOnly(String modelName);
  abstract HealthCheck checkModelAvailable(String modelName);
  abstract HealthCheck checkEmbeddingWorks(String modelName);

  @Override
  public HealthCheck warn(HealthLevel level, String message) {
    // BASIC results say nothing about the server, so only STANDARD and DEEP passes or warnings
    // mark it available.
    if (level == HealthLevel.STANDARD || level == HealthLevel.DEEP) {
      AIState.getInstance().setEmbeddingServerAvailable(true);
    }
    return HealthCheckAction.super.warn(level, message);
  }

  @Override
  public HealthCheck pass(HealthLevel level, String message) {
    if (level == HealthLevel.STANDARD || level == HealthLevel.DEEP) {
      AIState.getInstance().setEmbeddingServerAvailable(true);
    }
    return HealthCheckAction.super.pass(level, message);
  }

  @Override
  public HealthCheck fail(HealthLevel level, String message) {
    // A failure at any level, including a BASIC config failure, marks the embedding server
    // unavailable.
    AIState.getInstance().setEmbeddingServerAvailable(false);
    return HealthCheckAction.super.fail(level, message);
  }

}
