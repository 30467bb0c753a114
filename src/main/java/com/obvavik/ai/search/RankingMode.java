package com.obvavik.ai.search;

import java.util.Locale;

/**
 * How retrieved chunks are ranked into documents.
 */
public enum RankingMode {

  /** No ranking: the chunks as retrieved. */
  NONE("none"),

  /** Documents ranked by the score of their best chunk. */
  DOC_MAX_CHUNK("doc-max-chunk");

  private final String value;

  RankingMode(String value) {
    this.value = value;
  }

  /**
   * @return Its name in requests.
   */
  public String value() {
    return this.value;
  }

  /**
   * @param value Its name in requests.
   * @return The ranking mode.
   * @throws IllegalArgumentException If no mode has that name.
   */
  public static RankingMode of(String value) {
    for (RankingMode mode : values()) {
      if (mode.value.equals(value.trim().toLowerCase(Locale.ROOT))) return mode;
    }
    throw new IllegalArgumentException("Unknown ranking mode: " + value);
  }
}
