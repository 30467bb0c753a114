package com.obvavik.ai.embedding.queue;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.Embeddable;
import com.obvavik.ai.embedding.EmbeddingRuntime;
import com.obvavik.ai.embedding.store.ManifestStore;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinator that sits between document updates and the embedding queue.
 *
 * <p>Delayed upserts are tracked here until they are handed over to the queue processor, and the
 * queue is refilled from pending manifest entries when it runs low.</p>
 *
 * <p>It decides when documents enter the in-memory queue and delegates embedding work to
 * {@link EmbeddingQueueProcessor}.</p>
 */
public final class EmbeddingScheduler {

  /**
   * Refill runs only when the queue holds fewer than 250 items and has free capacity, and at most
   * once per 60 seconds, so each processed item does not trigger a manifest scan.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingScheduler.class);
  public static final Duration DEFAULT_UPSERT_DELAY = Duration.ofMinutes(5);
  private static final int REFILL_LOW_WATERMARK = 250;
  private static final Duration MIN_REFILL_INTERVAL = Duration.ofSeconds(60);

  private static @Nullable EmbeddingScheduler instance = null;

  /**
   * Manifest store tracking the embedding state of documents.
   */
  private final ManifestStore manifestStore;
  /**
   * Processor that consumes queued items.
   */
  private final EmbeddingQueueProcessor queueProcessor;

  /**
   * Scheduler dedicated to delayed enqueue work.
   */
  private final ScheduledExecutorService scheduler;

  /**
   * Dedicated single-threaded manifest worker. Callers only schedule work; this thread runs it.
   */
  private final ExecutorService manifestExecutor;

  /**
   * Default delay applied before queueing embedding work.
   */
  private final Duration defaultDelay;

  /**
   * Pending delayed enqueue operations keyed by document key.
   */
  private final ConcurrentMap<String, ScheduledFuture<?>> delayedEnqueues = new ConcurrentHashMap<>();

  /**
   * Prevent queuing multiple queue refill requests.
   */
  private final AtomicBoolean refillSubmitted = new AtomicBoolean();

  /**
   * Earliest time (in {@link System#nanoTime()}) at which the next manifest refill may run.
   */
  private final AtomicLong nextRefillAllowedAtNanos = new AtomicLong();

  /**
   * Uses the five-minute default delay, so repeated edits to a document within that window
   * collapse into one enqueue.
   */
  EmbeddingScheduler(ManifestStore manifestStore,
      EmbeddingQueueProcessor queueProcessor) {
    this(manifestStore, queueProcessor, DEFAULT_UPSERT_DELAY);
  }

  EmbeddingScheduler(ManifestStore manifestStore,
      EmbeddingQueueProcessor queueProcessor, Duration defaultDelay) {
    // Both executors are single-threaded, so delayed enqueues run in schedule order and manifest
    // updates apply in submission order.
    this(manifestStore,
        queueProcessor,
        defaultDelay,
        Executors.newSingleThreadScheduledExecutor(
            r -> Thread.ofPlatform().name("ps-embedding-scheduler").unstarted(r)),
        Executors.newSingleThreadExecutor(
            r -> Thread.ofPlatform().name("ps-embedding-manifest").unstarted(r)));
  }

  EmbeddingScheduler(ManifestStore manifestStore,
      EmbeddingQueueProcessor queueProcessor,
      Duration defaultDelay,
      ScheduledExecutorService scheduler,
      ExecutorService manifestExecutor) {
    this.manifestStore = Objects.requireNonNull(manifestStore);
    this.queueProcessor = Objects.requireNonNull(queueProcessor);
    this.defaultDelay = Objects.requireNonNull(defaultDelay);
    this.scheduler = Objects.requireNonNull(scheduler);
    this.manifestExecutor = Objects.requireNonNull(manifestExecutor);
    // Each processed item may trigger a refill. This hook is removed again in shutdown so a
    // discarded scheduler stops reacting to the shared processor.
    this.queueProcessor.setAfterItemProcessed(this::requestManifestRefill);
  }

  /**
   * Return configured singleton instance of the scheduler
   *
   * @return The embedding scheduler singleton
   */
  public static synchronized EmbeddingScheduler getInstance() {
    // Lazily creates the singleton under the class lock and starts the processor on first use.
    EmbeddingScheduler scheduler = instance;
    if (scheduler == null) {
      scheduler = newInstance(AIConfig.getInstance(), true);
      instance = scheduler;
    }
    return scheduler;
  }

  static EmbeddingScheduler newInstance(AIConfig config) {
    return newInstance(config, true);
  }

  /**
   * Reset singleton instance and update AI configuration
   *
   * @param config AI configuration to use
   * @return The embedding scheduler singleton
   */
  public static synchronized EmbeddingScheduler reset(AIConfig config) {
    EmbeddingScheduler scheduler = instance;
    if (scheduler != null) {
      scheduler.shutdown();
    }

    // The processor is not started here. A reset only rebinds the configuration, and the shared
    // processor is expected to be running already.
    scheduler = newInstance(config, false);
    instance = scheduler;
    return scheduler;
  }

  /**
   * Shutdown the embedding scheduler service
   */
  public static synchronized void shutdownInstance() {
    EmbeddingScheduler scheduler = instance;
    if (scheduler != null) {
      scheduler.shutdown();
      instance = null;
    }
  }

  /**
   * Create a new embedding scheduler
   *
   * @param config The global AI configuration
   * @param startProcessor whether to start the queue processor
   * @return Embedding scheduler
   */
  private static EmbeddingScheduler newInstance(AIConfig config, boolean startProcessor) {
    // The processor is a shared singleton, so every scheduler instance drives the same queue.
    EmbeddingQueueProcessor processor = EmbeddingQueueProcessor.getInstance();
    if (startProcessor) {
      processor.start();
    }

    var runtime = EmbeddingRuntime.getInstance();
    // Compares by identity. The runtime must have been built from this exact config object, or its
    // manifest store would belong to another configuration.
    if (runtime.config() != config) {
      throw new IllegalStateException(
          "Embedding runtime is not bound to the scheduler configuration");
    }

    var manifest = runtime.manifestStore();
    return new EmbeddingScheduler(manifest, processor);
  }

  /**
   * Stage documents discovered by a crawl for processing, filling available capacity immediately.
   *
   * @param embeddables documents discovered by the crawler
   * @return number of newly enqueued documents
   */
  public int enqueueScanned(List<? extends Embeddable> embeddables) {
    if (embeddables.isEmpty()) {
      return 0;
    }

    // Marks every item pending before any capacity check, so items that do not fit now remain in
    // the manifest and are picked up by a later refill.
    manifestStore.markPending(embeddables);

    int enqueued = 0;
    for (Embeddable embeddable : embeddables) {
      // Stops at the first sign of a full queue. The rest of the list waits for refill.
      if (queueProcessor.getRemainingCapacity() <= 0) {
        break;
      }
      String key = embeddable.getKey();
      // Skips keys with a pending delayed enqueue so a later edit is not processed early, and
      // skips keys already queued to avoid duplicates.
      if (!delayedEnqueues.containsKey(key)
          && !queueProcessor.containsKey(key)
          && queueProcessor.tryEnqueue(embeddable)) {
        enqueued++;
      }
    }

    // Tops up from older pending entries if the scanned batch left the queue below the watermark.
    requestManifestRefill();
    return enqueued;
  }

  /**
   * Clear all items queued for embedding (e.g. prior to re-scan)
   *
   * @return number of items reset/removed
   */
  public int clear() {
    // Delayed tasks are cancelled first so none of them can re-add items after the queue is
    // cleared.
    cancelAllDelayedEnqueues();
    return queueProcessor.clear();
  }

  /**
   * Repopulate the queue from manifest entries waiting for embedding.
   */
  public int rebuildQueueFromManifest() {
    // Bypasses the watermark check and the interval wait, but still sets the next allowed refill
    // time.
    int enqueued = refillQueueFromManifest();
    LOGGER.info("Rebuilt queue from manifest with {} items", enqueued);
    return enqueued;
  }

  /**
   * Schedule an upsert or update using the default delay
   *
   * @param embeddable Embeddable item
   */
  public void scheduleUpsert(Embeddable embeddable) {
    scheduleUpsert(embeddable, this.defaultDelay);
  }

  /**
   * Schedule an upsert or update for later embedding.
   * Call may ignore actions when all capacity is used.
   *
   * @param embeddable The embeddable item
   * @param delay      The override delay period before queueing (if null, defaults to the scheduler's default delay)
   */
  public void scheduleUpsert(Embeddable embeddable, @Nullable Duration delay) {
    Objects.requireNonNull(embeddable, "embeddable");

    // A null delay falls back to the default. A zero delay still goes through the scheduler
    // thread.
    Duration effectiveDelay = delay != null ? delay : this.defaultDelay;
    // The manifest write is asynchronous and its failures are only logged, so the caller is never
    // blocked on the store.
    submitManifestUpdate(() -> manifestStore.markPending(embeddable));
    // If the key is already queued, the queued item is expected to cover this update, so any
    // pending delayed enqueue is dropped rather than left to duplicate it.
    if (queueProcessor.containsKey(embeddable.getKey())) {
      cancelDelayedEnqueue(embeddable.getKey());
      return;
    }
    scheduleDelayedEnqueue(embeddable, effectiveDelay);
  }

  /**
   * Deletes are marked synchronously and enqueued without delay. Any pending delayed upsert for
   * the key is cancelled so it cannot follow the delete. The enqueue is dropped silently when the
   * queue is full, but the manifest still holds the pending mark.
   */
  public void enqueueDelete(Embeddable embeddable) {
    Objects.requireNonNull(embeddable, "embeddable");

    manifestStore.markPending(embeddable);
    cancelDelayedEnqueue(embeddable.getKey());
    if (!queueProcessor.containsKey(embeddable.getKey())) {
      queueProcessor.tryEnqueue(embeddable);
    }
  }

  public void shutdown() {
    cancelAllDelayedEnqueues();
    queueProcessor.setAfterItemProcessed(null);
    // shutdownNow discards queued tasks, so pending refills and manifest updates are lost.
    scheduler.shutdownNow();
    manifestExecutor.shutdownNow();
  }

  private void submitManifestUpdate(Runnable task) {
    // Catching RuntimeException keeps the single worker thread alive and the executor usable after
    // a store failure.
    manifestExecutor.submit(() -> {
      try {
        task.run();
      } catch (RuntimeException ex) {
        LOGGER.warn("Failed to update manifest store", ex);
      }
    });
  }

  private void scheduleDelayedEnqueue(Embeddable embeddable, Duration delay) {
    String key = embeddable.getKey();
    Runnable task = () -> {
      // The entry is removed before the enqueue so refill no longer skips this key. The removal
      // could also drop a newer future put for the same key in the meantime.
      delayedEnqueues.remove(key);
      if (!queueProcessor.containsKey(key)) {
        queueProcessor.tryEnqueue(embeddable);
      }
    };
    ScheduledFuture<?> future = scheduler.schedule(task, delay.toMillis(), TimeUnit.MILLISECONDS);
    // Replacing the future restarts the delay: the newest schedule wins and the earlier one is
    // cancelled without interrupting it.
    ScheduledFuture<?> existing = delayedEnqueues.put(key, future);
    if (existing != null) {
      existing.cancel(false);
    }
  }

  private void cancelDelayedEnqueue(String key) {
    ScheduledFuture<?> existing = delayedEnqueues.remove(key);
    if (existing != null) {
      existing.cancel(false);
    }
  }

  private void cancelAllDelayedEnqueues() {
    for (ScheduledFuture<?> future : delayedEnqueues.values()) {
      future.cancel(false);
    }
    delayedEnqueues.clear();
  }

  /**
   * The flag allows one outstanding refill. It is cleared when the refill finishes or when
   * submission is rejected, so a rejection cannot leave it stuck at true.
   */
  private void requestManifestRefill() {
    if (!shouldRefillFromManifest()) {
      return;
    }
    if (!refillSubmitted.compareAndSet(false, true)) {
      return;
    }

    // Example: if the last refill ran 20 s ago, the refill is delayed by about 40 s rather than
    // dropped.
    long delayNanos = nanosUntilRefillAllowed();
    Runnable submitRefill = () -> {
      try {
        manifestExecutor.submit(this::runManifestRefill);
      } catch (RejectedExecutionException rejected) {
        refillSubmitted.set(false);
        // Rejection during shutdown is expected and is not logged.
        if (!manifestExecutor.isShutdown()) {
          LOGGER.warn("Failed to submit embedding queue refill", rejected);
        }
      }
    };

    try {
      if (delayNanos <= 0) {
        submitRefill.run();
      } else {
        scheduler.schedule(submitRefill, delayNanos, TimeUnit.NANOSECONDS);
      }
    } catch (RejectedExecutionException ex) {
      refillSubmitted.set(false);
      if (!scheduler.isShutdown()) {
        LOGGER.warn("Failed to schedule embedding queue refill", ex);
      }
    }
  }

  private void runManifestRefill() {
    try {
      // The condition is checked again because the queue may have filled while the refill was
      // waiting.
      if (shouldRefillFromManifest()) {
        refillQueueFromManifest();
      }
    } catch (RuntimeException ex) {
      LOGGER.warn("Failed to refill embedding queue from manifest", ex);
    } finally {
      refillSubmitted.set(false);
    }
  }

  private long nanosUntilRefillAllowed() {
    return Math.max(0, nextRefillAllowedAtNanos.get() - System.nanoTime());
  }

  private boolean shouldRefillFromManifest() {
    return queueProcessor.getQueueSize() < REFILL_LOW_WATERMARK
        && queueProcessor.getRemainingCapacity() > 0;
  }

  private int refillQueueFromManifest() {
    final long start = System.currentTimeMillis();
    int remainingCapacity = queueProcessor.getRemainingCapacity();
    // We are checking this here too in case other processes are active without normal queuing / refill operations
    if (remainingCapacity <= 0) {
      return 0;
    }
    // The interval timestamp is set before the store query, so the 60-second window is kept even
    // if the listing throws.
    nextRefillAllowedAtNanos.set(System.nanoTime() + MIN_REFILL_INTERVAL.toNanos());

    // Delayed keys are skipped below, so the limit is raised by their number. Example: with 30
    // delayed keys the query fetches up to 1030 candidates.
    int candidateLimit = 1000 + delayedEnqueues.size();
    List<Embeddable> candidates = manifestStore.listEmbeddablesByStatus(
        ManifestStore.State.PENDING, true, candidateLimit);

    int enqueued = 0;
    for (Embeddable embeddable : candidates) {
      String key = embeddable.getKey();
      if (delayedEnqueues.containsKey(key) || queueProcessor.containsKey(key)) {
        continue;
      }
      if (queueProcessor.tryEnqueue(embeddable)) {
        enqueued++;
        continue;
      }
      // A failed enqueue with capacity left is treated as specific to that item, and the loop goes
      // on to the next candidate.
      if (queueProcessor.getRemainingCapacity() <= 0) {
        break;
      }
    }

    final long end = System.currentTimeMillis();
    LOGGER.debug("Refill up to {} - enqueued {} out of {} candidates in {}ms",
        remainingCapacity, enqueued, candidates.size(), (end - start));
    return enqueued;
  }

}
