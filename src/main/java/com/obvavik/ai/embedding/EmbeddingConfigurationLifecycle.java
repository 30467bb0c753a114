package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.config.StoreConfig;
import com.obvavik.ai.embedding.queue.EmbeddingListener;
import com.obvavik.ai.embedding.queue.EmbeddingQueueProcessor;
import com.obvavik.ai.embedding.queue.EmbeddingScheduler;
import com.obvavik.ai.embedding.store.ManifestEntry;
import com.obvavik.ai.embedding.store.ManifestStore;
import com.obvavik.ai.health.AIHealthChecks;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.mail.SystemAlert;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles lifecycle changes for {@link AIConfig} in the embedding subsystem.
 *
 * <p>This class compares configuration snapshots and runs the appropriate lifecycle steps:
 * start listening, pause/clear queue, reset runtime services, and optionally re-enqueue help.</p>
 */
public final class EmbeddingConfigurationLifecycle {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingConfigurationLifecycle.class);

  /**
   * Listener used to watch for content changes.
   */
  private static final EmbeddingListener LISTENER = new EmbeddingListener();

  private EmbeddingConfigurationLifecycle() {
  }

  /**
   * Applies lifecycle actions when configuration is loaded/reloaded.
   *
   * @param config new configuration snapshot
   */
  public static void onLoad(AIConfig config) {
    // Comparing against NO_AI makes a first load behave as a transition from nothing configured.
    onUpdate(config, AIConfig.NO_AI);
  }

  /**
   * Compares two configuration snapshots and applies the minimum lifecycle actions required.
   *
   * @param config   new configuration snapshot
   * @param previous previous configuration snapshot
   */
  public static void onUpdate(AIConfig config, AIConfig previous) {
    // Unchanged settings are a no-op, so repeated reloads do not clear or pause the queue.
    if (!hasConfigChanged(config, previous)) {
      return;
    }

    // The four branches are exclusive: enable, disable, change while enabled, or stay disabled.
    if (isEmbeddingEnabled(config) && !isEmbeddingEnabled(previous)) {
      onEnable(config);
      return;
    }

    if (!isEmbeddingEnabled(config) && isEmbeddingEnabled(previous)) {
      onDisable(config);
      return;
    }

    if (isEmbeddingEnabled(config) && isEmbeddingEnabled(previous)) {
      onChange(config, previous);
      return;
    }

    // Embedding remains disabled in both snapshots (e.g. AI disabled, but generation/provider/store changed)
    // Keep runtime clean so new services are built lazily when embeddings are enabled again.
    EmbeddingRuntime.reset(config);
  }

  /**
   * Compares the relevant settings to see if any value has changed.
   *
   * @param config   new configuration snapshot
   * @param previous previous configuration snapshot
   *
   * @return <code>true</code> if any relevant configuration differs
   */
  private static boolean hasConfigChanged(AIConfig config, AIConfig previous) {
    if (config.isEnabled() != previous.isEnabled()) {
      return true;
    }
    if (!config.getTextEmbeddingConfig().equals(previous.getTextEmbeddingConfig())) {
      return true;
    }
    if (!config.getStore().equals(previous.getStore())) {
      return true;
    }

    // Only the provider named by the new embedding config is compared, so changes to other
    // providers are ignored.
    var providerName = config.getTextEmbeddingConfig().provider();
    ProviderConfig currentProvider = config.getProvider(providerName);
    ProviderConfig previousProvider = previous.getProvider(providerName);
    return !Objects.equals(currentProvider, previousProvider);
  }

  /**
   * Embedding counts as enabled only when AI is on and both a model and a store are configured.
   */
  private static boolean isEmbeddingEnabled(AIConfig config) {
    return config.isEnabled()
        && config.hasEmbeddingModel()
        && config.hasStore();
  }

  private static void onEnable(AIConfig config) {
    // Drop old runtime services so stale state is not reused.
    EmbeddingRuntime.reset(config);

    // Listen to content changes for the queue.
    ChangesManager.registerListener(LISTENER);

    var failedChecks = getFailedChecks(config);
    // When checks fail the listener stays registered but no queue is rebuilt and no help is
    // enqueued.
    if (failedChecks.isEmpty()) {
      LOGGER.info("Rebuilding embedding queue from manifest");
      EmbeddingScheduler.getInstance().rebuildQueueFromManifest();

      LOGGER.info("Ensuring help vectors are indexed");
      enqueueUpdatedHelpVectors();
    } else if (LOGGER.isWarnEnabled()) {
      LOGGER.warn("Not starting embedding as some health checks failed:");
      for (var check : failedChecks) {
        LOGGER.warn("AI Check {}: {}", check.id(), check.message());
      }
    }
  }

  private static void onDisable(AIConfig config) {
    // Stop listening for changes
    ChangesManager.deregisterListener(LISTENER);
    LOGGER.info("Stopped listening for changes");

    // Pause processing and clear the queue
    var queueProcessor = EmbeddingQueueProcessor.getInstance();
    // Pausing before clearing keeps the processor from taking items while the queue is emptied.
    queueProcessor.pause();
    queueProcessor.clear();

    // Shutdown scheduler and reset runtime services to free memory and to rebuild from the new config values next time.
    EmbeddingScheduler.shutdownInstance();
    EmbeddingRuntime.reset(config);
    LOGGER.info("Clearing and pausing the embedding queue");
  }

  private static void onChange(AIConfig config, AIConfig previous) {
    boolean resetManagerAndPause = false;

    EmbeddingConfig currentModel = config.getTextEmbeddingConfig();
    EmbeddingConfig previousModel = previous.getTextEmbeddingConfig();

    // text embedding model
    if (!currentModel.model().equals(previousModel.model())
        || currentModel.dimension() != previousModel.dimension()) {
      resetManagerAndPause = true;
      LOGGER.warn("The embedding model has changed, check compatibility with the vector store");
    }

    // vector store
    StoreConfig currentStore = config.getStore();
    StoreConfig previousStore = previous.getStore();
    if (!currentStore.equals(previousStore)) {
      resetManagerAndPause = true;
      LOGGER.warn("The vector store has changed!");
    }

    if (resetManagerAndPause) {
      LOGGER.warn("You might need to clear the vector store and re-embed all documents");
      LOGGER.warn("The embedding queue is paused");
      var processor = EmbeddingQueueProcessor.getInstance();
      // The alert is sent only when a running processor was actually paused; the queue is cleared
      // either way.
      if (processor.isRunning()) {
        processor.pause();
        sendSystemAlert();
      }
      processor.clear();
    }

    // connect using the new parameters, etc.
    EmbeddingRuntime.reset(config);
    // The scheduler is rebuilt only when the model or store changed, after the runtime reset so it
    // sees the new services.
    if (resetManagerAndPause) EmbeddingScheduler.reset(config);

    var failedChecks = getFailedChecks(config);
    // Failed checks pause the queue even when the model and store are unchanged.
    if (!failedChecks.isEmpty()) {
      LOGGER.warn("Some health checks failed:");
      for (var check : failedChecks) {
        LOGGER.warn("AI Check {}: {}", check.id(), check.message());
      }
      LOGGER.warn("The embedding queue is paused");
      EmbeddingQueueProcessor.getInstance().pause();
    }
  }

  private static List<HealthCheck> getFailedChecks(AIConfig config) {
    return AIHealthChecks.checkReadyForEmbedding(config, HealthLevel.STANDARD).stream()
        .filter(c -> !c.isSuccessful()).toList();
  }


  /**
   * A failed help scan skips both pruning and enqueueing, leaving the manifest as it was.
   */
  private static void enqueueUpdatedHelpVectors() {
    List<HelpArticleReference> refs;
    try {
      refs = new HelpScanner().scan();
    } catch (EmbeddingException ex) {
      LOGGER.warn("Unable to scan help files for embeddings", ex);
      return;
    }

    // Check against the manifest to determine what needs re-embedding
    var manifest = EmbeddingRuntime.getInstance().manifestStore();
    var entriesByKey = new HashMap<String, ManifestEntry>();
    for (var entry : manifest.listHelpEntries()) {
      entriesByKey.put(entry.docKey(), entry);
    }
    // Prune manifest entries for help files that no longer exist
    var scannedKeys = new HashSet<String>();
    for (var ref : refs) {
      scannedKeys.add(ref.getKey());
    }
    var scheduler = EmbeddingScheduler.getInstance();
    int deleted = 0;
    for (var entry : entriesByKey.values()) {
      // Entries already marked DELETED are skipped so a stale help file is not queued for deletion
      // again.
      if (!scannedKeys.contains(entry.docKey()) && entry.state() != ManifestStore.State.DELETED) {
        scheduler.enqueueDelete(new HelpArticleReference(Path.of(entry.docKey())));
        deleted++;
      }
    }
    if (deleted > 0) {
      LOGGER.info("Queued {} stale help vector(s) for deletion", deleted);
    }

    List<HelpArticleReference> toEnqueue = new ArrayList<>();
    for (var ref : refs) {
      var entry = entriesByKey.get(ref.getKey());
      // A file is queued when it has no entry or was modified strictly after the recorded time;
      // equal times are treated as current.
      if (entry == null || ref.getLastModified().isAfter(entry.lastModified())) {
        toEnqueue.add(ref);
      }
    }

    if (toEnqueue.isEmpty()) {
      if (deleted == 0) {
        LOGGER.info("Help vectors are up to date");
      }
      return;
    }

    // The count logged is what the scheduler reports, which may differ from the list size.
    int enqueued = scheduler.enqueueScanned(toEnqueue);
    LOGGER.info("Queued {} updated help vector(s) for embedding", enqueued);
  }

  private static void sendSystemAlert() {
    try (var db = Database.open()) {
      var alert = SystemAlert.of(
          "Vector store and model changed",
          "The embedding queue has been paused due to changes in the vector store and model. Please review and adjust as necessary.");
      Emails.sendSystemAlert(db, alert);
    } catch (EmailException | DatabaseException ex) {
      LOGGER.error("Unable to send system alert", ex);
    }
  }
}
