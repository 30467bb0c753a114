package com.obvavik.ai.config;

import java.util.Locale;

/**
 * The kinds of LLM provider the AI module talks to.
 */
public enum ProviderType {
  OPENAI,
  BEDROCK,
  ANTHROPIC,
  OLLAMA;

  /**
   * @param value The type as written in <code>ai.xml</code>, e.g. "openai".
   * @return The type.
   * @throws IllegalArgumentException If no type has that name.
   */
  public static ProviderType require(String value) {
    // Case and surrounding spaces are ignored, so "OpenAI" gives OPENAI; null throws
    // NullPointerException.
    return valueOf(value.trim().toUpperCase(Locale.ROOT));
  }

}
