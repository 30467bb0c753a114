package com.obvavik.ai.embedding.queue;

import com.obvavik.ai.embedding.Embeddable;
import com.obvavik.ai.embedding.EmbeddingService;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.mail.SystemAlert;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes embedding documents from an internal queue using a single worker thread.
 */
public final class EmbeddingQueueProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingQueueProcessor.class);

  /** Maximum consecutive embedding failures before the queue is paused and a system alert raised. */
  private static final int MAX_CONSECUTIVE_FAILURES = 10;
  /** Default maximum number of in-flight queued items. */
  public static final int DEFAULT_QUEUE_CAPACITY = 1000;

  /**
   * NEW moves to RUNNING through start(). RUNNING and PAUSED switch back and forth. SHUTDOWN is
   * terminal, and every path can reach it.
   */
  private enum State {
    NEW, RUNNING, PAUSED, SHUTDOWN
  }

  /**
   * Initialises the singleton the very first time the JVM resolves it.
   */
  private static class SingletonHolder {
    private static final EmbeddingQueueProcessor INSTANCE = new EmbeddingQueueProcessor();
  }

  private final EmbeddingService service;
  private final BlockingQueue<Embeddable> queue;
  /**
   * This holds keys for items waiting in the queue, not the item being processed. The same key can
   * be queued again while it is in progress.
   */
  private final Set<String> queuedKeys;
  private final ExecutorService executorService;
  private final AtomicReference<@Nullable Embeddable> currentItem = new AtomicReference<>();
  private final AtomicReference<State> state = new AtomicReference<>(State.NEW);
  private final Object pauseLock = new Object();
  private final AtomicReference<@Nullable Runnable> afterItemProcessed = new AtomicReference<>();

  /**
   * Creates a new embedding queue processor and its worker thread.
   */
  private EmbeddingQueueProcessor() {
    this.service = new EmbeddingService();
    // The queue is bounded. When it is full, tryEnqueue returns false rather than blocking.
    this.queue = new LinkedBlockingQueue<>(DEFAULT_QUEUE_CAPACITY);
    this.queuedKeys = ConcurrentHashMap.newKeySet();
    this.executorService = Executors.newSingleThreadExecutor(
        r -> Thread.ofPlatform()
                .name("ps-embedding-processor")
                .unstarted(r));
  }

  /**
   * Starts processing.
   *
   * <p>If the processor was paused, this call resumes it.</p>
   *
   * @throws IllegalStateException if the processor has been shut down
   */
  public void start() {
    synchronized (this.pauseLock) {
      if (this.state.get() == State.SHUTDOWN) {
        throw new IllegalStateException("EmbeddingQueueProcessor has been shut down and cannot be restarted.");
      }

      if (this.state.get() == State.RUNNING) {
        return;
      }

      if (this.state.get() == State.PAUSED) {
        this.state.set(State.RUNNING);
        this.pauseLock.notifyAll();
        LOGGER.info("EmbeddingQueueProcessor resumed on start.");
        return;
      }

      this.state.set(State.RUNNING);
      // The worker loop is submitted only on the first start. A later start after a pause just
      // wakes the existing loop.
      this.executorService.submit(this::processQueue);
    }
    LOGGER.info("EmbeddingQueueProcessor started.");
  }

  /**
   * Pauses processing.
   *
   * <p>If processing is currently running, it is paused.</p>
   *
   * @return true if the processor was running and is now paused, false otherwise.
   */
  public boolean pause() {
    synchronized (this.pauseLock) {
      // Pausing takes effect only between items. The item currently being processed runs to
      // completion.
      if (this.state.get() != State.RUNNING) {
        return false;
      }
      this.state.set(State.PAUSED);
      LOGGER.info("EmbeddingQueueProcessor paused.");
      return true;
    }
  }

  /**
   * @return true if the worker has been started at least once, otherwise false.
   */
  public boolean isStarted() {
    return this.state.get() != State.NEW;
  }

  /**
   * @return true if the worker is started and not paused.
   */
  public boolean isRunning() {
    return this.state.get() == State.RUNNING;
  }

  /**
   * @return true if the worker is started and paused.
   */
  public boolean isPaused() {
    return this.state.get() == State.PAUSED;
  }

  /**
   * @return true if {@link #shutdown()} has been called.
   */
  public boolean isShutdown() {
    return this.state.get() == State.SHUTDOWN;
  }

  /**
   * Resumes processing.
   *
   * <p>If processing is paused, it is resumed.</p>
   *
   * @return true if the processor was paused and is now running, false otherwise.
   */
  public boolean resume() {
    synchronized (this.pauseLock) {
      if (this.state.get() != State.PAUSED) {
        return false;
      }
      this.state.set(State.RUNNING);
      this.pauseLock.notifyAll();
    }
    LOGGER.info("EmbeddingQueueProcessor resumed.");
    return true;
  }

  /**
   * Removes queued items that match the supplied predicate.
   *
   * @param filter predicate used to decide which queued items to remove
   * @return true if at least one item was removed
   */
  public boolean removeIf(Predicate<Embeddable> filter) {
    List<Embeddable> removed = new ArrayList<>();
    // The removed items are collected so their keys can be released afterwards. Without this, the
    // keys would stay in queuedKeys and block those items from ever being enqueued again.
    boolean changed = this.queue.removeIf(embeddable -> {
      boolean remove = filter.test(embeddable);
      if (remove) {
        removed.add(embeddable);
      }
      return remove;
    });
    // If an item is removed and then re-added between these two steps, removing its key here can
    // drop the key of the newly queued entry.
    removed.forEach(embeddable -> this.queuedKeys.remove(embeddable.getKey()));
    return changed;
  }

  /**
   * Drains every queued item.
   *
   * @return the number of items removed
   */
  public int clear() {
    List<Embeddable> removed = new ArrayList<>();
    // Items are drained rather than cleared so that each removed key can be released from
    // queuedKeys.
    this.queue.drainTo(removed);
    removed.forEach(embeddable -> this.queuedKeys.remove(embeddable.getKey()));
    return removed.size();
  }

  /**
   * @return the EmbeddingQueueProcessor singleton instance.
   */
  public static EmbeddingQueueProcessor getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * Attempts to enqueue an embeddable item for processing if not already present.
   *
   * @param doc The embeddable item to queue.
   * @return {@code true} if the item was enqueued, {@code false} if it was already queued or the queue is full.
   * @throws IllegalStateException if the processor has been shut down
   */
  boolean tryEnqueue(Embeddable doc) {
    if (this.state.get() == State.SHUTDOWN) {
      throw new IllegalStateException("Cannot enqueue document: EmbeddingQueueProcessor is shut down.");
    }

    String key = doc.getKey();
    // The key is reserved before offer so that concurrent callers cannot enqueue the same item
    // twice. It is released if the queue is full.
    if (!this.queuedKeys.add(key)) {
      LOGGER.debug("Document is already queued: {}", doc);
      return false;
    }

    boolean queued = this.queue.offer(doc);
    if (!queued) {
      this.queuedKeys.remove(key);
    }
    if (queued) {
      LOGGER.debug("Queued document: {}", doc);
    }
    return queued;
  }

  // Main worker loop - pulls documents from queue and processes them
  private void processQueue() {
    int consecutiveFailures = 0;
    while (!Thread.currentThread().isInterrupted()) {
      try {
        synchronized (this.pauseLock) {
          // A while loop is used to guard against spurious wakeups. This check runs only before
          // waiting for the next item, so a pause does not interrupt a blocked take().
          while (this.state.get() == State.PAUSED) {
            this.pauseLock.wait();
          }
          if (this.state.get() == State.SHUTDOWN) {
            return;
          }
        }

        // take() blocks until an item arrives. shutdown() uses shutdownNow to interrupt it.
        Embeddable doc = this.queue.take();
        String key = doc.getKey();
        // The key is released before processing, so changes made during processing can queue the
        // item again.
        this.queuedKeys.remove(key);

        this.currentItem.set(doc);
        this.service.process(doc);
        this.currentItem.set(null);
        // The callback runs only after a successful process call, never after a failure.
        notifyAfterItemProcessed();
        consecutiveFailures = 0;
      } catch (InterruptedException ex) {
        // We reset interrupted status for graceful quit.
        this.currentItem.set(null);
        // Restoring the interrupt flag ends the while loop.
        Thread.currentThread().interrupt();
        LOGGER.info("Queue processor interrupted. Stopping.");
      } catch (Exception ex) {
        this.currentItem.set(null);
        consecutiveFailures++;
        LOGGER.error("Error processing queue item", ex);
        // The pause happens on the 11th consecutive failure, because the test is strictly greater
        // than 10. A success resets the count.
        if (consecutiveFailures > MAX_CONSECUTIVE_FAILURES) {
          LOGGER.warn("Pausing embedding queue after {} consecutive failures.", consecutiveFailures);
          // pause() is called from the worker itself, so the loop waits at the top before it takes
          // another item.
          this.pause();
          this.sendSystemAlert(consecutiveFailures);
        }
      }
    }
  }

  /**
   * Returns the current queue size.
   *
   * @return Number of items currently in the queue.
   */
  public int getQueueSize() {
    return this.queue.size();
  }

  /**
   * Returns the remaining capacity of the queue before it reaches its limit.
   *
   * @return Number of additional items the queue can accept.
   */
  public int getRemainingCapacity() {
    return this.queue.remainingCapacity();
  }

  /**
   * Returns the document at the head of the queue without removing it.
   *
   * @return The head document or null if the queue is empty.
   */
  public @Nullable Embeddable peek() {
    return this.queue.peek();
  }

  /**
   * Returns whether an embeddable key is currently queued.
   *
   * @param key embeddable key
   * @return true when the key is queued
   */
  public boolean containsKey(String key) {
    return this.queuedKeys.contains(key);
  }

  /**
   * Returns a copy of currently queued embeddable keys.
   *
   * @return queued keys snapshot
   */
  public Set<String> snapshotKeys() {
    return new HashSet<>(this.queuedKeys);
  }

  /**
   * Returns the item currently being processed.
   *
   * @return item being processed, or {@code null} when idle
   */
  public @Nullable Embeddable getCurrentItem() {
    return this.currentItem.get();
  }

  /**
   * Returns queued-item counts grouped by classification.
   *
   * @param classifier classifier mapping each queued item to a bucket
   * @return grouped counts
   */
  public Map<String, Long> getQueueStatsBy(Function<Embeddable, String> classifier) {
    // This works on a weakly consistent snapshot, so the counts may not match concurrent changes.
    return this.queue.stream().collect(Collectors.groupingBy(classifier,
        Collectors.counting()));
  }

  void setAfterItemProcessed(@Nullable Runnable afterItemProcessed) {
    this.afterItemProcessed.set(afterItemProcessed);
  }

  /**
   * Shuts down the processor immediately and discards queued work.
   */
  public void shutdown() {
    synchronized (this.pauseLock) {
      if (this.state.get() == State.SHUTDOWN) {
        return;
      }

      this.state.set(State.SHUTDOWN);
      // Queued work is discarded, and there is no drain.
      this.queue.clear();
      this.queuedKeys.clear();
      this.pauseLock.notifyAll();
    }
    this.currentItem.set(null);
    // This interrupts the worker whether it is blocked in take() or in wait().
    this.executorService.shutdownNow();
    LOGGER.info("EmbeddingQueueProcessor shutdown initiated.");
  }

  /**
   * Sends a system alert email when the embedding queue is paused due to consecutive failures.
   *
   * @param consecutiveFailures number of consecutive failures before the queue was paused
   */
  private void sendSystemAlert(int consecutiveFailures) {
    try (Database db = Database.open()) {
      SystemAlert alert = SystemAlert.of(
          "Too many consecutive embedding failures",
          "The embedding queue has been paused due to " + consecutiveFailures + " consecutive failures. " +
              "Please review the AI configuration and run health checks."
      );
      Emails.sendSystemAlert(db, alert);
    } catch (EmailException | DatabaseException ex) {
      LOGGER.error("Unable to open database connection", ex);
    }
  }

  private void notifyAfterItemProcessed() {
    Runnable callback = this.afterItemProcessed.get();
    if (callback == null) {
      return;
    }

    try {
      // Callback failures are logged and swallowed, so they never count as processing failures and
      // never stop the loop.
      callback.run();
    } catch (RuntimeException ex) {
      LOGGER.warn("Embedding queue callback failed", ex);
    }
  }

}
