package com.obvavik.ai.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups retrieved chunks by document and ranks the documents.
 */
public final class DocumentRanker {

  private DocumentRanker() {
  }

  /**
   * @param hits   The retrieved chunks.
   * @param config How to rank.
   * @return The documents, best first, each with its chunks best first; with mode NONE one document a
   *         chunk, in the order retrieved.
   */
  public static List<RankedDocument> rank(List<EmbeddingHit> hits, RankConfig config) {
    if (config.mode() == RankingMode.NONE) {
      return hits.stream().limit(config.maxDocs()).map(RankedDocument::fromContent).toList();
    }
    Map<String, List<EmbeddingHit>> byDoc = new LinkedHashMap<>();
    for (EmbeddingHit hit : hits) {
      byDoc.computeIfAbsent(hit.docKey(), k -> new ArrayList<>()).add(hit);
    }
    Comparator<EmbeddingHit> best = Comparator.comparingDouble(EmbeddingHit::score).reversed();
    return byDoc.entrySet().stream()
        .map(e -> {
          List<EmbeddingHit> chunks = e.getValue().stream().sorted(best).toList();
          return new RankedDocument(e.getKey(), chunks.getFirst().score(), chunks);
        })
        .sorted(Comparator.comparingDouble(RankedDocument::docScore).reversed())
        .limit(config.maxDocs())
        .toList();
  }
}
