package com.obvavik.ai.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletContext;

import org.jspecify.annotations.Nullable;

/**
 * The parent configuration of the AI module. Defines the providers, models, store and projects.
 *
 * <p>If the AI module is not available, an instance is returned that represents the disabled state, {@link #NO_AI}.
 *
 */
public final class AIConfig implements UniversallyPrintable {

  /**
   * Disabled placeholder with no providers, no store and no projects, so callers never have to
   * handle a null config.
   */
  public static final AIConfig NO_AI = new AIConfig();
  public static final int DEFAULT_TIMEOUT_SECONDS = 60;
  public static final int DEFAULT_MAX_RETRIES = 3;
  /**
   * Volatile so that a config published by load is visible to every thread that calls getInstance.
   */
  private static volatile AIConfig instance = NO_AI;
  private final boolean enabled;
  private final int timeoutSeconds;
  private final int maxRetries;
  private final Map<String, ProviderConfig> providers;
  private final EnumMap<Modality, EmbeddingConfig> embeddingConfigs;
  private final StoreConfig store;
  private final ProjectsConfig projects;
  private final ModelsConfig modelsConfig;

  private AIConfig() {
    this.enabled = false;
    this.timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
    this.maxRetries = DEFAULT_MAX_RETRIES;
    this.providers = Map.of();
    this.embeddingConfigs = new EnumMap<>(Modality.class);
    this.projects = ProjectsConfig.NOTHING;
    this.store = StoreConfig.NO_STORAGE;
    this.modelsConfig = ModelsConfig.EMPTY_CONFIG;
  }

  AIConfig(boolean enabled, int timeout, int maxRetries, Map<String, ProviderConfig> providers, List<EmbeddingConfig> embeddings, StoreConfig store, ProjectsConfig projects, ModelsConfig models) {
    this.enabled = enabled;
    this.timeoutSeconds = timeout;
    this.maxRetries = maxRetries;
    this.providers = Objects.requireNonNull(providers, "providers cannot be null");
    this.embeddingConfigs = new EnumMap<>(Modality.class);
    // The NONE modality always maps to MANIFEST first; a NONE entry in the embeddings list
    // overrides it.
    this.embeddingConfigs.put(Modality.NONE, EmbeddingConfig.MANIFEST);

    for (EmbeddingConfig embedding : Objects.requireNonNull(embeddings, "embeddings cannot be null")) {
      // When two embeddings share a modality, the later one in the list wins.
      this.embeddingConfigs.put(embedding.modality(), embedding);
    }
    this.projects = Objects.requireNonNull(projects, "projects cannot be null");
    this.store = Objects.requireNonNull(store, "store cannot be null");
    this.modelsConfig = Objects.requireNonNull(models, "models cannot be null");
  }

  /**
   * Create the AI configuration from the specified file
   *
   * @param f a non-null File pointing to an ai.xml.
   * @return A new AI configuration or the NO_AI object.
   */
  public static AIConfig load(File f) {
    AIConfigLoader loader = new AIConfigLoader();
    AIConfig config = loader.load(f);
    // This overload is not synchronized, so concurrent calls that bypass the ServletContext
    // overload may race, and the last write decides the instance.
    AIConfig.instance = config;
    return config;
  }

  /**
   * Create the AI configuration from the context.
   *
   * <p>This method expects the ai config file to be located at /WEB-INF/config/ai.xml
   *
   * @param context The context of the application to retrieve the configuration for
   * @return A new AI configuration or the NO_AI object.
   */
  public static synchronized AIConfig load(ServletContext context) {
    String contextPath = context.getRealPath("/");
    // getRealPath returns null when the webapp is not expanded on disk, for example when it is
    // served from an unpacked WAR, and that counts as AI disabled.
    if (contextPath == null) {
      // no file to load
      AIConfig.instance = AIConfig.NO_AI;
      return AIConfig.NO_AI;
    }
    File f = new File(contextPath, "WEB-INF/config/ai.xml");
    if (f.exists()) {
      return load(f);
    } else {
      // A missing ai.xml resets the global instance as well, so an earlier configuration does not
      // survive a reload.
      AIConfig.instance = AIConfig.NO_AI;
      return AIConfig.NO_AI;
    }
  }

  /**
   * @return The most recently initialized AIConfig.
   */
  public static AIConfig getInstance() {
    return instance;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public int getTimeoutSeconds() {
    return timeoutSeconds;
  }

  public Duration getTimeout() {
    return Duration.ofSeconds(this.timeoutSeconds);
  }

  public int getMaxRetries() {
    return maxRetries;
  }

  /**
   * @return true if a valid store type was specified in ai.xml
   */
  public boolean hasStore() {
    return this.store.type() != StoreType.NONE;
  }

  /**
   * @return true if a valid text embedding model was specified in ai.xml
   */
  public boolean hasEmbeddingModel() {
    // With no TEXT embedding configured, this falls back to NO_TEXT, whose model is expected to be
    // empty, and returns false.
    return !getTextEmbeddingConfig().model().isEmpty();
  }

  /**
   * @param name The (typically short) name of the provider
   * @return The {@link ProviderConfig} if found, otherwise null
   */
  public @Nullable ProviderConfig getProvider(String name) {
    // Lookup is by exact key with no normalisation; an unknown name returns null.
    return this.providers.get(name);
  }

  /**
   * @return The providers known to the application
   */
  public Map<String, ProviderConfig> getProviders() {
    return this.providers;
  }

  /**
   * NONE always resolves; other modalities return null unless they were configured.
   */
  public @Nullable EmbeddingConfig getEmbeddingConfig(Modality modality) {
    return this.embeddingConfigs.get(modality);
  }

  public EmbeddingConfig getTextEmbeddingConfig() {
    return this.embeddingConfigs.getOrDefault(Modality.TEXT, EmbeddingConfig.NO_TEXT);
  }

  public @Nullable EmbeddingConfig getImageEmbeddingConfig() {
    return this.embeddingConfigs.get(Modality.IMAGE);
  }

  public ModelsConfig getModelsConfig() {
    return this.modelsConfig;
  }

  public List<ModelConfig> listModels() {
    // Returns a fresh copy, so changes to the list do not affect the configuration.
    return new ArrayList<>(this.modelsConfig.models().values());
  }

  public List<ModelConfig> listModelsByProvider(String provider) {
    // Returns an unmodifiable list whose provider names match exactly and case-sensitively.
    return this.modelsConfig.models()
                            .values()
                            .stream()
                            .filter(modelConfig -> modelConfig.provider().equals(provider))
                            .toList();
  }

  public StoreConfig getStore() {
    return this.store;
  }

  public ProjectsConfig getProjects() {
    return this.projects;
  }

  /**
   * @return The default model if specified, else null
   */
  public @Nullable ModelConfig getDefaultModel() {
    // When the default model name is absent or unknown, getModel is expected to return null, which
    // is why the result is nullable.
    String defaultModel = this.modelsConfig.defaultModel();
    return this.modelsConfig.getModel(defaultModel);
  }

  /**
   * @return The default small model if specified, else null
   */
  public @Nullable ModelConfig getDefaultSmallModel() {
    String defaultSmallModel = this.modelsConfig.defaultSmallModel();
    return this.modelsConfig.getModel(defaultSmallModel);
  }

  @Override
  public void print(PrintStream out) {
    out.println("--AI configuration--");
    out.println("Enabled: " + this.enabled);
    out.println("Timeout: " + this.timeoutSeconds + " seconds");
    out.println("Max retries: " + this.maxRetries);
    out.println("Providers: ");
    for (ProviderConfig provider : this.providers.values()) {
      out.println(" + " + provider);
    }
    out.println("Embeddings: ");
    for (EmbeddingConfig embedding : this.embeddingConfigs.values()) {
      out.println(" + " + embedding);
    }
    this.modelsConfig.print(out);
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("config");
    out.field("enabled", enabled);
    out.field("timeout", timeoutSeconds + "s");
    out.field("max-retries", maxRetries);
    // Each getter is called twice, once for the check and once for the value; both calls read the
    // same immutable config.
    if (this.getDefaultModel() != null) out.field("default-model", this.getDefaultModel().name());
    if (this.getDefaultSmallModel() != null) out.field("default-small-model", this.getDefaultSmallModel().name());
    this.projects.print(out);
    out.startCollection("providers");
    for (ProviderConfig pc : this.providers.values()) pc.print(out);
    out.endCollection();
    out.startCollection("embeddings");
    for (EmbeddingConfig ec : this.embeddingConfigs.values()) ec.print(out);
    out.endCollection();
    this.store.print(out);
    out.startCollection("models");
    // Models are sorted by name so that the serialized output is stable whatever order the map
    // keeps.
    for (ModelConfig mc : this.modelsConfig.models().values().stream().sorted(Comparator.comparing(ModelConfig::name)).toList()) mc.print(out);
    out.endCollection();
    out.endObject();
  }

}
