/*
 * Health check for the Qdrant store: at BASIC level it only checks that a host property is set and
 * forms a valid URI, and at higher levels it also calls Qdrant's health endpoint through the
 * client from QdrantManager. The overridden pass and fail also update the global AIState
 * store-ready flag, so every failure clears it and only a STANDARD pass sets it.
 */
package com.obvavik.ai.embedding.qdrant;

import com.obvavik.ai.config.StoreConfig;
import com.obvavik.ai.core.AIState;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import io.qdrant.client.QdrantClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

public final class QdrantStoreCheck implements HealthCheckAction {

  private final StoreConfig config;

  public QdrantStoreCheck(StoreConfig config) {
    this.config = Objects.requireNonNull(config, "Config cannot be null");
  }

  @Override
  public String id() {
    return "qdrant-connect";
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
  public HealthCheck execute(HealthLevel level) {
    // The empty default makes a missing property fail the check instead of throwing.
    String host = this.config.getProperty("host", "");
    if (host.isEmpty()) {
      return fail(HealthLevel.BASIC, "Missing Qdrant host");
    }
    try {
      // Only the syntax is checked; the http prefix lets a host or host:port value parse as a URI.
      new URI("http://" + host);
    } catch (URISyntaxException ex) {
      return fail(HealthLevel.BASIC, "Invalid Qdrant host URL: " + ex.getMessage());
    }

    if (level == HealthLevel.BASIC) {
      return pass(HealthLevel.BASIC, "Qdrant host configured");
    }

    try {
      QdrantClient client = QdrantManager.getClient(this.config);
      var reply = QdrantFutures.await(client.healthCheckAsync(), "Check Qdrant health");
      final String version = reply.getVersion();
      return pass(HealthLevel.STANDARD, "Successfully connected to qdrant v" + version);
    } catch (QdrantFutures.QdrantOperationException ex) {
      // An interrupted wait reports unknown rather than failure, and because unknown is not
      // overridden here, the ready flag keeps its previous value.
      if (Thread.currentThread().isInterrupted()) {
        return unknown(HealthLevel.STANDARD, "Interrupted while checking qdrant");
      }
      return fail(HealthLevel.STANDARD, ex.getMessage());
    } catch (Exception ex) {
      return fail(HealthLevel.STANDARD, ex.getMessage());
    }
  }

  @Override
  public HealthCheck pass(HealthLevel level, String message) {
    // A BASIC pass leaves the flag unchanged because no connection has been made yet.
    if (level == HealthLevel.STANDARD) {
      AIState.getInstance().setStoreReady(true);
    }
    return HealthCheckAction.super.pass(level, message);
  }

  @Override
  public HealthCheck fail(HealthLevel level, String message) {
    AIState.getInstance().setStoreReady(false);
    return HealthCheckAction.super.fail(level, message);
  }

}
