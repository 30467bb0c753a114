package com.obvavik.ai.search;

/**
 * The settings of a ranking.
 *
 * @param mode    How documents are ranked.
 * @param maxDocs The most documents returned.
 */
public record RankConfig(RankingMode mode, int maxDocs) {

  /**
   * @return The default settings for that mode.
   */
  public static RankConfig defaults(RankingMode mode) {
    return new RankConfig(mode, 20);
  }
}
