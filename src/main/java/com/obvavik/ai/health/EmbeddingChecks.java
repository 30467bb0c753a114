package com.obvavik.ai.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

/**
 * What the embedding checks share.
 */
final class EmbeddingChecks {

  private EmbeddingChecks() {
  }

  /**
   * @param check    The check.
   * @param actual   The length of the vector the model returned.
   * @param expected The configured dimension.
   * @return A DEEP pass if they are equal, a failure otherwise.
   */
  static HealthCheck dimension(HealthCheckAction check, int actual, int expected) {
    // Only an exact match passes; a longer vector fails just like a shorter one, and a reply with
    // no vector reaches here as 0.
    if (actual != expected) {
      return check.fail(HealthLevel.DEEP, "Embedding has " + actual + " dimensions, " + expected + " configured");
    }
    return check.pass(HealthLevel.DEEP, "Embedding model returns vectors of " + actual + " dimensions");
  }

}
