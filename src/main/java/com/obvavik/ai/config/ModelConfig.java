package com.obvavik.ai.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.Objects;
import java.util.Set;

/**
 * A model that members may use, from a provider.
 *
 * @param name         The model's name at its provider, e.g. "gpt-4o-mini".
 * @param provider     The name of its provider.
 * @param title        The title shown to members.
 * @param capabilities What it can do beyond text.
 */
public record ModelConfig(String name, String provider, String title, Set<ModelCapability> capabilities) implements UniversallyPrintable {

  public ModelConfig {
    Objects.requireNonNull(name, "name cannot be null");
    Objects.requireNonNull(provider, "provider cannot be null");
    Objects.requireNonNull(title, "title cannot be null");
    // Set.copyOf makes the set immutable and throws NullPointerException if capabilities is null
    // or holds a null.
    capabilities = Set.copyOf(capabilities);
  }

  /**
   * @param capability The capability.
   * @return <code>true</code> if the model has it.
   */
  public boolean hasCapability(ModelCapability capability) {
    return this.capabilities.contains(capability);
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("model");
    out.field("name", this.name);
    out.field("provider", this.provider);
    out.field("title", this.title);
    // Each capability becomes a boolean field named in lower case, e.g. vision=true. Set order is
    // unspecified, so the field order may vary.
    for (ModelCapability c : this.capabilities) out.field(c.name().toLowerCase(java.util.Locale.ROOT), true);
    out.endObject();
  }

}
