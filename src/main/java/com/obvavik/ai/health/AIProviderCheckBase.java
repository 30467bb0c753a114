package com.obvavik.ai.health;

import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.util.Locale;
import java.util.Objects;

/**
 * Base class for provider checks that move from config validation to a call that reaches the
 * provider, depending on the requested level. Model and embedding checks depend on its id.
 */
public abstract class AIProviderCheckBase implements HealthCheckAction {

  protected final ProviderConfig config;

  protected AIProviderCheckBase(ProviderConfig config) {
    this.config = Objects.requireNonNull(config);
  }

  @Override
  public final String id() {
    // The id is "provider:" plus the config name; the Bedrock embedding check names it in its
    // dependencies, so changing the prefix breaks that link.
    return "provider:" + this.config.name();
  }

  @Override
  public final String category() {
    return "ai";
  }

  @Override
  public final String target() {
    // Locale.ROOT keeps the lowercasing independent of the default locale.
    return "provider:" + this.config.type().name().toLowerCase(Locale.ROOT);
  }

  @Override
  public final HealthCheck execute(HealthLevel level) {
    HealthCheck basic = checkConfig();
    // The provider is called only when the settings pass and a level above BASIC is asked for;
    // otherwise the settings result is returned as it is.
    if (basic.isSuccessful() && level != HealthLevel.BASIC) {
      return checkAvailable();
    }
    return basic;
  }

  /**
   * @return The result of checking the settings, at BASIC level.
   */
  public abstract HealthCheck checkConfig();

  /**
   * @return The result of reaching the provider, at STANDARD level.
   */
  public abstract HealthCheck checkAvailable();

}
