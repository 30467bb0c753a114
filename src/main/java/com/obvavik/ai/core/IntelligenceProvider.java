package com.obvavik.ai.core;

import com.obvavik.common.properties.GlobalSettings;

import org.slf4j.LoggerFactory;

/**
 * AI provider enum, matching a select field in the server config form.
 *
 */
public enum IntelligenceProvider {

  NONE,
  BEDROCK,
  ANTHROPIC;

  /**
   * @param provider The string name from the property (case-insensitive)
   * @return the corresponding enum value or NONE if a blank input, or an invalid name.
   */
  public static IntelligenceProvider fromProperty(String provider) {
    // A null provider throws NullPointerException here instead of returning NONE.
    if (provider.isEmpty())
      return NONE;
    try {
      // Upper-casing uses the default locale, so "bedrock" matches BEDROCK.
      return valueOf(provider.toUpperCase());
    } catch (IllegalArgumentException ex) {
      // An unknown name is logged and treated as NONE, so a typo in the setting turns AI off
      // instead of failing.
      LoggerFactory.getLogger(IntelligenceProvider.class).error("Invalid AI provider: {}", provider);
      return NONE;
    }
  }

  /**
   * @return the globally set AI provider, case-insensitive
   */
  public static IntelligenceProvider getGlobal() {
    return fromProperty(GlobalSettings.getString("aiProvider", ""));
  }

}
