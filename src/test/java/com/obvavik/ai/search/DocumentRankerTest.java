package com.obvavik.ai.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The ranking of retrieved chunks into documents, in each mode; a mode that no name gives.
 */
class DocumentRankerTest {

  private static EmbeddingHit hit(String doc, double score) {
    return new EmbeddingHit(score, UUID.randomUUID(), doc, "/ps/acme/" + doc + ".psml", false, doc, "default",
        "application/vnd.obvavik.psml+xml", 1L, "1", 0, 1L, "acme-chat", LocalDateTime.now(), doc + score, "text");
  }

  private static List<String> keys(List<EmbeddingHit> hits, RankConfig config) {
    return DocumentRanker.rank(hits, config).stream().map(RankedDocument::docKey).toList();
  }

  @Test
  void aStrongChunkAgainstTwoGoodOnes() {
    List<EmbeddingHit> hits = List.of(hit("a", 0.8), hit("b", 0.9), hit("a", 0.7));
    List<RankedDocument> max = DocumentRanker.rank(hits, RankConfig.defaults(RankingMode.DOC_MAX_CHUNK));
    assertEquals(List.of("b", "a"), max.stream().map(RankedDocument::docKey).toList());
    assertEquals(0.8, max.get(1).docScore());
    assertEquals(0.7, max.get(1).chunks().get(1).score());
    List<RankedDocument> aggregate = DocumentRanker.rank(hits, RankConfig.defaults(RankingMode.DOC_AGGREGATE));
    assertEquals(List.of("a", "b"), aggregate.stream().map(RankedDocument::docKey).toList());
    assertEquals(0.8 + 0.5 * 0.7, aggregate.get(0).docScore(), 1e-9);
    assertEquals(List.of("a", "b", "a"), keys(hits, RankConfig.defaults(RankingMode.NONE)));
    assertEquals(List.of("b"), keys(hits, new RankConfig(RankingMode.DOC_MAX_CHUNK, 1, 0.5)));
  }

  @Test
  void modesByName() {
    assertEquals(RankingMode.DOC_AGGREGATE, RankingMode.of(" Doc-Aggregate"));
    assertThrows(IllegalArgumentException.class, () -> RankingMode.of("doc_max_chunk"));
  }

}
