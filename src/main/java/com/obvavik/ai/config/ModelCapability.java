package com.obvavik.ai.config;

import java.util.Locale;

/**
 * What a model can do beyond text.
 */
public enum ModelCapability {
  /** The model reads images. */
  VISION;

  /**
   * @param value The capability as written in <code>ai.xml</code>, e.g. "vision".
   * @return The capability.
   * @throws IllegalArgumentException If no capability has that name.
   */
  public static ModelCapability require(String value) {
    // Case and surrounding spaces are ignored; null throws NullPointerException.
    return valueOf(value.trim().toUpperCase(Locale.ROOT));
  }

}
