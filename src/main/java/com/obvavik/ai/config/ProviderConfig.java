package com.obvavik.ai.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.Map;
import java.util.Objects;

/**
 * A provider of models: its name, its type and its settings (e.g. "url", "api-key", "region").
 *
 * @param name   The name models use to refer to it.
 * @param type   The type of provider.
 * @param config The settings.
 */
public record ProviderConfig(String name, ProviderType type, Map<String, String> config) implements Configurable, UniversallyPrintable {

  public ProviderConfig {
    Objects.requireNonNull(name, "name cannot be null");
    Objects.requireNonNull(type, "type cannot be null");
    // Map.copyOf makes the settings immutable and rejects null keys or values.
    config = Map.copyOf(Objects.requireNonNull(config, "config cannot be null"));
  }

  /**
   * @return The API key ("api-key"), empty if none.
   */
  public String getApiKey() {
    return getProperty("api-key", "");
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("provider");
    out.field("name", this.name);
    // Printed in lower case, the same form ProviderType.require reads back.
    out.field("type", this.type.name().toLowerCase(java.util.Locale.ROOT));
    printFields(out);
    out.endObject();
  }

}
