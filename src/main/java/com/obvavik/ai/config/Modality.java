package com.obvavik.ai.config;

import java.util.Locale;

/**
 * The kind of content an embedding model turns into vectors; NONE is the manifest's.
 */
public enum Modality {
  NONE,
  TEXT,
  IMAGE;

  /**
   * @param value The modality as written in <code>ai.xml</code>, e.g. "text".
   * @return The modality.
   * @throws IllegalArgumentException If no modality has that name.
   */
  public static Modality require(String value) {
    // Case and surrounding spaces are ignored, so " Text " gives TEXT; null throws
    // NullPointerException.
    return valueOf(value.trim().toUpperCase(Locale.ROOT));
  }

  @Override
  public String toString() {
    // Lower case, the same form require accepts back.
    return name().toLowerCase(Locale.ROOT);
  }

}
