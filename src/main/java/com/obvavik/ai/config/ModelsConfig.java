package com.obvavik.ai.config;

import java.io.PrintStream;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * The models members may use, by name, and the names of the default and default small models.
 *
 * @param models            The models by name.
 * @param defaultModel      The name of the default model, empty if none.
 * @param defaultSmallModel The name of the default small model (quick tasks), empty if none.
 */
public record ModelsConfig(Map<String, ModelConfig> models, String defaultModel, String defaultSmallModel) {

  /** No model. */
  public static final ModelsConfig EMPTY_CONFIG = new ModelsConfig(Map.of(), "", "");

  public ModelsConfig {
    // Map.copyOf gives an immutable map with unspecified iteration order and rejects null keys and
    // values.
    models = Map.copyOf(Objects.requireNonNull(models, "models cannot be null"));
    // The default names are not checked against models; getModel on such a name gives null.
    Objects.requireNonNull(defaultModel, "defaultModel cannot be null");
    Objects.requireNonNull(defaultSmallModel, "defaultSmallModel cannot be null");
  }

  /**
   * @param name The name of the model.
   * @return The model, <code>null</code> if there is none of that name.
   */
  public @Nullable ModelConfig getModel(@Nullable String name) {
    return name == null ? null : this.models.get(name);
  }

  /**
   * @param name The name of the model.
   * @return <code>true</code> if there is a model of that name.
   */
  public boolean hasModel(@Nullable String name) {
    return getModel(name) != null;
  }

  /**
   * @param out Where to print the models and defaults as text.
   */
  public void print(PrintStream out) {
    out.println("Default model: " + this.defaultModel);
    out.println("Default small model: " + this.defaultSmallModel);
    out.println("Models: ");
    // Order follows the copied map and can differ between runs; each line uses the record's
    // generated toString.
    for (ModelConfig model : this.models.values()) {
      out.println(" + " + model);
    }
  }

}
