/*
 * Immutable store settings that pair a StoreType with a string map and print as a "store" object,
 * with the type's config value followed by whatever printFields writes.
 */
package com.obvavik.ai.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.Map;
import java.util.Objects;

public record StoreConfig(StoreType type, Map<String, String> config) implements Configurable, UniversallyPrintable {

  public static final StoreConfig NO_STORAGE = new StoreConfig(StoreType.NONE, Map.of());

  /**
   * Both components must be non-null, and Map.copyOf also rejects null keys or values, so later
   * changes to the caller's map do not reach the record.
   */
  public StoreConfig {
    Objects.requireNonNull(type, "type cannot be null");
    config = Map.copyOf(Objects.requireNonNull(config, "config cannot be null"));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("store");
    out.field("type", this.type.value());
    printFields(out);
    out.endObject();
  }

}
