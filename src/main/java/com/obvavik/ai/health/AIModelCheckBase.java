/*
 * Abstract base for chat-model health checks that follow the same three-stage flow as the
 * embedding base: config validation, a remote availability lookup, then a real invocation. Each
 * stage runs only if the previous one succeeded and the level allows it. Unlike the embedding
 * base, it leaves pass, warn and fail as inherited, so it updates no shared state.
 */
package com.obvavik.ai.health;

import com.obvavik.ai.config.ModelConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.util.Objects;
import java.util.Set;

public abstract class AIModelCheckBase implements HealthCheckAction {

  protected final ModelConfig model;
  protected final ProviderConfig provider;

  protected AIModelCheckBase(ModelConfig model, ProviderConfig provider) {
    this.model = Objects.requireNonNull(model);
    this.provider = Objects.requireNonNull(provider);
  }

  @Override
  public final String id() {
    return this.provider.type()+ "model:" + this.model.name();
  }

  @Override
  public final String category() {
    return "ai";
  }

  @Override
  public final String target() {
    return "model:" + this.model.name();
  }

  @Override
  public Set<String> dependencies() {
    return Set.of("provider:" + this.provider.name());
  }

  @Override
  public final HealthCheck execute(HealthLevel level) {
    String modelName = this.model.name();

    // Validation of config
    HealthCheck basic = checkConfigOnly(modelName);
    // BASIC stops after the config stage; at DEEP, a failed availability stage is returned and
    // invokeModel is never called.
    if (basic.isSuccessful() && level != HealthLevel.BASIC) {

      // Check in remote service
      HealthCheck standard = checkModelAvailable(modelName);
      if (standard.isSuccessful() && level != HealthLevel.STANDARD) {

        // Test it!
        return invokeModel(modelName);
      } else {
        return standard;
      }
    } else {
      return basic;
    }
  }

  abstract HealthCheck checkConfigOnly(String modelName);
  abstract HealthCheck checkModelAvailable(String modelName);
  abstract HealthCheck invokeModel(String modelName);

}
