/*
 * Reads search and retrieval settings from a generator request, falling back to caller-supplied
 * defaults and clamping numeric limits to fixed ranges.
 */
package com.obvavik.ai.util;

import com.obvavik.ai.prompt.RetrievalMode;
import com.obvavik.ai.search.RankingMode;
import com.obvavik.base.generator.GeneratorRequest;

public final class Requests {

  Requests() {}

  /**
   * The default is clamped too; e.g. a max-chunks of 5000 gives 1000 and 0 gives 1.
   */
  public static int getMaxChunksParameter(GeneratorRequest req, int defaultValue) {
    long maxChunks = req.getParameter("max-chunks", defaultValue);
    return Math.clamp(maxChunks, 1, 1000);
  }

  /**
   * Same as the chunk limit but capped at 100 documents, e.g. 250 gives 100.
   */
  public static int getMaxDocsParameter(GeneratorRequest req, int defaultValue) {
    long maxChunks = req.getParameter("max-docs", defaultValue);
    return Math.clamp(maxChunks, 1, 100);
  }

  /**
   * An unrecognized rank value makes RankingMode.of throw IllegalArgumentException, which is
   * caught so the default mode is returned instead of failing the request.
   */
  public static RankingMode getRankParameter(GeneratorRequest req, RankingMode defaultMode) {
    String rank = req.getParameter("rank", defaultMode.value());
    try {
      return RankingMode.of(rank);
    } catch (IllegalArgumentException ex) {
      return defaultMode;
    }
  }

  /**
   * An invalid retrieval value is handled the same way, returning the given default.
   */
  public static RetrievalMode getRetrievalParameter(GeneratorRequest req, RetrievalMode defaultMode) {
    String retrieval = req.getParameter("retrieval", defaultMode.value());
    try {
      return RetrievalMode.of(retrieval);
    } catch (IllegalArgumentException ex) {
      return defaultMode;
    }
  }

}
