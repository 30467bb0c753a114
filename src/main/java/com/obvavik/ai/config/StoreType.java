/*
 * Maps the config strings "none", "memory" and "qdrant" to enum constants. fromConfigValue matches
 * leniently and returns null on a miss, require turns that miss into an exception, and
 * supportedValues lists the accepted strings in declaration order.
 */
package com.obvavik.ai.config;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

public enum StoreType {
  NONE("none"),
  MEMORY("memory"),
  QDRANT("qdrant");

  private final String value;

  StoreType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Trims and lowercases with Locale.ROOT before comparing, so " Qdrant " matches QDRANT. An
   * unknown value returns null, but a null argument fails on trim.
   */
  public static @Nullable StoreType fromConfigValue(String value) {
    String normalized = value.trim().toLowerCase(Locale.ROOT);
    for (StoreType type : values()) {
      if (type.value.equals(normalized)) {
        return type;
      }
    }
    return null;
  }

  public static StoreType require(String value) {
    StoreType type = fromConfigValue(value);
    if (type == null) {
      throw new IllegalArgumentException("Unsupported store type: " + value);
    }
    return type;
  }

  public static List<String> supportedValues() {
    return Arrays.stream(values()).map(StoreType::value).toList();
  }

  @Override
  public String toString() {
    return this.value;
  }
}
