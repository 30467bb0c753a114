package com.obvavik.ai.health;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.Modality;
import com.obvavik.ai.config.ModelConfig;
import com.obvavik.ai.config.ModelsConfig;
import com.obvavik.ai.config.ProjectsConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.config.StoreConfig;
import com.obvavik.ai.config.StoreType;
import com.obvavik.ai.core.AIState;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates the complete AI configuration.
 * <p>
 *   Performs comprehensive validation of all AI configuration settings including:
 *   timeout values, default models, providers, embeddings, store configuration,
 *   and other settings defined in the {@link AIConfig}.
 */
public class AIConfigCheck implements HealthCheckAction {

  /**
   * The configuration is only read, so one instance reflects whatever the config object holds at
   * each execute call.
   */
  private final AIConfig config;

  /**
   * Creates a new AI configuration health check.
   *
   * @param config The AI configuration to validate
   */
  public AIConfigCheck(AIConfig config) {
    this.config = config;
  }

  @Override
  public String id() {
    return "ai-config";
  }

  @Override
  public String category() {
    return "ai";
  }

  @Override
  public String target() {
    return "ai:config";
  }

  /**
   * Validates the complete AI configuration.
   * <p>
   *   Checks all configuration components including projects, providers, embeddings,
   *   store, models, and other settings. Validates required fields and logical
   *   consistency between components.
   *
   * @param level The check level (currently only BASIC is supported for config checks)
   * @return A SUCCESS check if configuration is valid, WARN if there are issues,
   *         or a FAIL check if critical configuration is missing or invalid
   */
  @Override
  public HealthCheck execute(HealthLevel level) {
    // Errors make the check fail; warnings alone still let it pass with a WARN result.
    List<String> errors = new ArrayList<>();
    List<String> warnings = new ArrayList<>();

    // When AI is disabled the state is marked unconfigured and every other check is skipped, so a
    // broken config cannot fail a disabled feature.
    if (!this.config.isEnabled()) {
      // In case AI has been disabled, do not check any further detail
      AIState.getInstance().setConfigured(false);
      return pass(HealthLevel.BASIC, "AI is disabled");
    }

    // Timeout is ok?
    if (this.config.getTimeoutSeconds() < 30 || this.config.getTimeoutSeconds() > 600) {
      // The bounds are inclusive, so both 30 and 600 are accepted; 29 or 601 adds an error.
      errors.add("Timeout should be between 30 and 600 seconds");
    }

    // Projects only add warnings, because having no project yet does not stop AI from working.
    checkProjects(warnings);
    checkProviders(errors);
    checkEmbeddings(errors, Modality.TEXT);
    // Image embeddings are optional, so a missing image config adds no error, but if one is
    // present it gets the same checks as text.
    checkEmbeddings(errors, Modality.IMAGE);
    checkStore(errors);
    checkModels(errors);

    // Record configuration status in AIState
    AIState.getInstance().setConfigured(errors.isEmpty());

    // Every check is run before this point, so a failure message lists all errors joined by commas
    // rather than only the first.
    if (errors.isEmpty()) {
      AIState.getInstance().setConfigured(true);
      return warnings.isEmpty()
          ? pass(HealthLevel.BASIC, "AI configuration is valid")
          : warn(HealthLevel.BASIC, "AI configuration is valid with warnings: " + String.join(", ", warnings));
    } else {
      AIState.getInstance().setConfigured(false);
      return fail(HealthLevel.BASIC, String.join(", ", errors));
    }
  }
  
  /**
   * A missing default model is an error, and each model must name a provider that exists in the
   * provider map.
   */
  private void checkModels(List<String> errors) {
    ModelsConfig modelsConfig = this.config.getModelsConfig();
    ModelConfig defaultModel = this.config.getDefaultModel();
    if (defaultModel == null) {
      errors.add("At least one default model must be defined");
    }
    // All models are checked, so one message is added for each model whose provider is missing.
    for (ModelConfig model : modelsConfig.models().values()) {
      ProviderConfig provider = this.config.getProvider(model.provider());
      if (provider == null) {
        errors.add("Provider is not defined for model '" + model.title() + "'");
      }
    }
  }

  private void checkProviders(List<String> errors) {
    for (ProviderConfig provider : this.config.getProviders().values()) {
      String name = provider.name();
      if (name.isEmpty()) {
        errors.add("Provider must have a name");
      }
    }
  }

  /**
   * Text embeddings are required; for other modalities an absent config is allowed and returns
   * with no error.
   */
  private void checkEmbeddings(List<String> errors, Modality modality) {
    EmbeddingConfig embeddingConfig = this.config.getEmbeddingConfig(modality);
    if (embeddingConfig == null) {
      if (modality == Modality.TEXT) {
        errors.add("Configuration for text embeddings is missing");
      }
      return;
    }

    if (embeddingConfig.model().isEmpty()) {
      errors.add("Missing model for " + modality + " embeddings");
    }
    String providerName = embeddingConfig.provider();
    // The provider lookup is skipped when the name is empty, so a blank name gives one error, not
    // two.
    if (providerName.isEmpty()) {
      errors.add("Missing provider for " + modality + " embeddings");
    } else {
      ProviderConfig embeddingProvider = this.config.getProvider(providerName);
      if (embeddingProvider == null) {
        errors.add("Provider is not defined");
      }
    }
    int dimension = embeddingConfig.dimension();
    // The accepted dimensions run from 128 to 4096 inclusive, so 1536 passes and 64 adds an error.
    if (dimension < 128 || dimension > 4096) {
      errors.add("Invalid dimension for " + modality + " embeddings (" + dimension + ") should be between 128 and 4096");
    }
  }

  private void checkStore(List<String> errors) {
    StoreConfig store = this.config.getStore();
    // Only a Qdrant store has a required property here, and an absent host is read as empty and
    // reported.
    if (store.type() == StoreType.QDRANT) {
      String host = store.getProperty("host", "");
      if (host.isEmpty()) {
        errors.add("Missing Qdrant host");
      }
    }
  }

  /**
   * Validates that at least one project is configured.
   *
   * @param warnings List to collect warning messages
   */
  private void checkProjects(List<String> warnings) {
    ProjectsConfig projects = this.config.getProjects();
    // An empty project set is a warning only, since having no projects is a normal early state.
    if (projects.equals(ProjectsConfig.NOTHING)) {
      // Nothing is configured, not unusual at this stage
      warnings.add("No project is configured for AI");
    }
  }
}
