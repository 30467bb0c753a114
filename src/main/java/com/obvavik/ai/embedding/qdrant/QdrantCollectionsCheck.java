/*
 * For each EmbeddingCollection whose modality has an embedding configuration, the check fetches
 * collection info through the client from QdrantManager. It waits with QdrantFutures.await and its
 * default timeout, and fails at the first collection whose status is not Green. It declares a
 * dependency on the "qdrant-connect" check. Results are always reported at STANDARD level,
 * whatever level is passed in. Failures come back as failing results instead of being thrown.
 */
package com.obvavik.ai.embedding.qdrant;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.StoreConfig;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import io.qdrant.client.QdrantClient;
import io.qdrant.client.grpc.Collections;

import java.util.Objects;
import java.util.Set;

/**
 * Health check for the qdrant collections.
 */
public final class QdrantCollectionsCheck implements HealthCheckAction {

  private final StoreConfig config;

  public QdrantCollectionsCheck(final StoreConfig config) {
    this.config = Objects.requireNonNull(config, "Config cannot be null");
  }

  @Override
  public String id() {
    return "qdrant-collections";
  }

  @Override
  public String category() {
    return "ai";
  }

  @Override
  public String target() {
    return "store:qdrant";
  }

  @Override
  public Set<String> dependencies() {
    return Set.of("qdrant-connect");
  }

  /**
   * Checks that every collection with an embedding configuration exists and is ready on qdrant.
   *
   * @param level health check level
   *
   * @return a passing check if all configured collections are ready, a failing one otherwise
   */
  @Override
  public HealthCheck execute(final HealthLevel level) {
    try {
      QdrantClient client = QdrantManager.getClient(this.config);
      for (EmbeddingCollection c : EmbeddingCollection.values()) {

        // Collections whose modality has no embedding configuration are skipped, so an unused
        // modality cannot fail the check.
        EmbeddingConfig e = AIConfig.getInstance().getEmbeddingConfig(c.modality());
        if (e != null) {
          Collections.CollectionInfo info = QdrantFutures.<Collections.CollectionInfo>await(
              client.getCollectionInfoAsync(c.toId()),
              "Get Qdrant collection info for " + c.toId());

          // Any status other than Green counts as not ready, and the loop stops at the first such
          // collection.
          if (info.getStatus() != Collections.CollectionStatus.Green) {
            return fail(HealthLevel.STANDARD, "Collection " + c + " is not ready");
          }
        }
      }
      return pass(HealthLevel.STANDARD, "All collections available and ready on qdrant");

    } catch (QdrantFutures.QdrantOperationException ex) {
      // await sets the interrupt flag again before it throws on interruption, so a set flag marks
      // an interruption. Timeouts and server errors instead report the exception message, for
      // example "... timed out after PT30S".
      if (Thread.currentThread().isInterrupted()) {
        return fail(HealthLevel.STANDARD, "Interrupted while checking qdrant");
      } else {
        return fail(HealthLevel.STANDARD, ex.getMessage());
      }
    } catch (Exception ex) {
      // Other exceptions, for example from getClient or the configuration lookup, become failures
      // that carry their message.
      return fail(HealthLevel.STANDARD, ex.getMessage());
    }
  }
}
