package com.obvavik.ai.prompt;

import java.time.Instant;
import java.util.Set;

/**
 * The class is package-private, so its public constants are visible only inside this package.
 */
final class PromptDefaults {

  /**
   * Utility class; prevent instantiation.
   */
  private PromptDefaults() {}

  /** Default prompt type when not specified by the caller. */
  static final String TYPE = "default";

  /** Default temperature used when none is provided. */
  static final double TEMPERATURE = 0.0;

  /** Default maximum output tokens for requests. */
  public static final int MAX_TOKENS = 4192;

  /** Maximum number of chunks considered by default. */
  public static final int MAX_CHUNKS = 100;

  /** Maximum number of documents considered by default. */
  public static final int MAX_DOCS = 5;

  /**
   * Default retrieval mode.
   */
  public static final RetrievalMode RETRIEVAL = RetrievalMode.NONE;

  /** Options available for retrieval by default. */
  static final Set<RetrievalMode> RETRIEVAL_OPTIONS = RetrievalMode.ALL;

  /**
   * Returns a default prompt identifier timestamp (ISO-8601).
   *
   * @return the default prompt id
   */
  static String id() {
    // Two calls within the clock's resolution give the same id, so ids from here are not
    // guaranteed unique.
    return Instant.now().toString();
  }

  /**
   * Validates that the temperature is between 0 and 1 (both inclusive).
   *
   * @param temperature the temperature to validate
   *
   * @return the validated temperature
   *
   * @throws IllegalArgumentException if the temperature is out of range
   */
  static double checkTemperature(double temperature) throws IllegalArgumentException {
    // Both bounds are inclusive: 0 and 1 are accepted, while 1.01 and -0.1 throw.
    if (temperature < 0 || temperature > 1)
      throw new IllegalArgumentException("Temperature must be between 0 and 1");
    return temperature;
  }
}
