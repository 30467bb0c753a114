package com.obvavik.ai.health;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.ModelConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.config.ProviderType;
import com.obvavik.ai.embedding.store.VectorStoreProviders;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.health.HealthLevel;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Utility class for registering and executing AI health checks.
 * <p>
 *   Provides centralized registration of all AI components' health checks based on
 *   their configuration. Automatically registers checks for configured providers,
 *   models, embedding services, and store services, then executes them collectively.
 * <p>
 *   This class cannot be instantiated.
 *
 * @see HealthCheckHelper
 * @see AIConfig
 */
public final class AIHealthChecks {

  private AIHealthChecks() {}

  /**
   * Executes all registered health checks at STANDARD level.
   * <p>
   *   Registers health checks for all configured components and returns their
   *   execution results.
   *
   * @param config The AI configuration
   * @return List of health check results
   */
  public static List<HealthCheck> checkAll(AIConfig config) {
    // STANDARD runs the config and availability checks but skips live calls that cost a request.
    return checkAll(config, HealthLevel.STANDARD);
  }

  /**
   * Executes all registered health checks at the specified level.
   * <p>
   *   Registers health checks for all configured components and returns their
   *   execution results.
   *
   * @param config The AI configuration
   * @param level The health check level (BASIC, STANDARD, or DEEP)
   * @return List of health check results
   */
  public static List<HealthCheck> checkAll(AIConfig config, HealthLevel level) {
    HealthCheckHelper service = new HealthCheckHelper();
    registerAll(service, config);
    return service.execute(level);
  }

  /**
   * Executes health checks required before an embedding operation is performed.
   *
   * @param config The AI configuration
   * @param level The health check level (BASIC, STANDARD, or DEEP)
   * @return List of health check results
   */
  public static List<HealthCheck> checkReadyForEmbedding(AIConfig config, HealthLevel level) {
    // This covers only what embedding needs: the config, the text embedding provider, its
    // embedding check and the store checks.
    EmbeddingConfig embeddingConfig = config.getTextEmbeddingConfig();
    ProviderConfig provider = config.getProvider(embeddingConfig.provider());
    HealthCheckHelper service = new HealthCheckHelper();
    service.register(new AIConfigCheck(config));
    // With no matching provider, no provider or embedding checks are registered; the config check
    // reports the missing provider instead.
    if (provider != null) {
      registerProviderChecks(service, provider);
    }
    registerEmbeddingsCheck(service, embeddingConfig, provider);
    // Store checks that depend on other checks are dropped here, so only standalone store checks
    // run before embedding.
    VectorStoreProviders.get(config.getStore().type()).healthChecks(config)
        .stream()
        .filter(check -> check.dependencies().isEmpty())
        .forEach(service::register);
    return service.execute(level);
  }

  /**
   * Registers all health checks with the health check service.
   * <p>
   *   Registers the configuration validation check, then registers checks for all
   *   configured providers, models, embedding services, and store services based on
   *   the configuration.
   * @param service The health check helper to register checks with
   * @param config The AI configuration
   */
  public static void registerAll(HealthCheckHelper service, AIConfig config) {
    // The config check is registered first, and the provider, model, embedding and store checks
    // follow it.
    service.register(new AIConfigCheck(config));

    // Register provider checks
    for (ProviderConfig providerConfig : config.getProviders().values()) {
      registerProviderChecks(service, providerConfig);
    }

    // Register model checks
    for (ModelConfig modelConfig : config.listModels()) {
      // A model whose provider is missing gets no checks; the config check reports it instead.
      registerModelChecks(service, modelConfig, config.getProvider(modelConfig.provider()));
    }

    // Register embedding checks
    EmbeddingConfig embeddingConfig = config.getTextEmbeddingConfig();
    // Only text embeddings get a runtime check; image embedding config is only validated by the
    // config check.
    registerEmbeddingsCheck(service, embeddingConfig, config.getProvider(embeddingConfig.provider()));

    // Register store checks
    registerStoreChecks(service, config);
  }

  private static void registerProviderChecks(HealthCheckHelper service, ProviderConfig config) {
    // Bedrock also registers a credentials check, because the Bedrock provider check depends on
    // it.
    switch (config.type()) {
      case ANTHROPIC -> {
        service.register(new AnthropicProviderCheck(config));
      }
      case OLLAMA -> {
        service.register(new OllamaProviderCheck(config));
      }
      case OPENAI -> {
        service.register(new OpenAIProviderCheck(config));
      }
      case BEDROCK -> {
        service.register(new AwsCredentialsCheck(config));
        service.register(new BedrockProviderCheck(config));
      }
      // Other provider types get no checks, so a provider of another type is never checked.
      default -> {
      }
    }
  }

  private static void registerModelChecks(HealthCheckHelper service, ModelConfig model, @Nullable ProviderConfig provider) {
    if (provider == null) return;
    ProviderType type = provider.type();
    if (type == ProviderType.OLLAMA) {
      // Provider checks are registered again with each model, so a model check always has its
      // provider check to depend on.
      service.register(new OllamaProviderCheck(provider));
      service.register(new OllamaModelCheck(model, provider));
    } else if (type == ProviderType.BEDROCK) {
      service.register(new AwsCredentialsCheck(provider));
      service.register(new BedrockProviderCheck(provider));
      service.register(new BedrockModelCheck(model, provider));
    } else if (type == ProviderType.OPENAI) {
      service.register(new OpenAIProviderCheck(provider));
      service.register(new OpenAIModelCheck(model, provider));
    } else if (type == ProviderType.ANTHROPIC) {
      service.register(new AnthropicProviderCheck(provider));
      service.register(new AnthropicModelCheck(model, provider));
    }
  }

  private static void registerEmbeddingsCheck(HealthCheckHelper service, EmbeddingConfig config, @Nullable ProviderConfig provider) {
    if (provider == null) return;
    // Only providers of these three types have an embedding check, so no Anthropic embedding check
    // is registered.
    if (provider.type() == ProviderType.OLLAMA) {
      service.register(new OllamaEmbeddingCheck(config, provider));
    } else if (provider.type() == ProviderType.OPENAI) {
      service.register(new OpenAIEmbeddingCheck(config, provider));
    } else if (provider.type() == ProviderType.BEDROCK) {
      service.register(new BedrockEmbeddingCheck(config, provider));
    }
  }

  private static void registerStoreChecks(HealthCheckHelper service, AIConfig config) {
    VectorStoreProviders.get(config.getStore().type()).healthChecks(config).forEach(service::register);
  }

}
