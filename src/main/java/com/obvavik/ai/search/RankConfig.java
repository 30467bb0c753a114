package com.obvavik.ai.search;

/**
 * The settings of a ranking.
 *
 * @param mode    How documents are ranked.
 * @param maxDocs The most documents returned.
 * @param decay   With DOC_AGGREGATE, the weight of each chunk after the best is this times the
 *                weight of the one before it (the best weighs 1).
 */
public record RankConfig(RankingMode mode, int maxDocs, double decay) {

  /**
   * @param mode How documents are ranked.
   * @return The default settings for that mode: 20 documents at most, a decay of 0.5.
   */
  public static RankConfig defaults(RankingMode mode) {
    // With decay 0.5 the chunks weigh 1, 0.5, 0.25 and so on. Other modes ignore the decay.
    return new RankConfig(mode, 20, 0.5);
  }

}
