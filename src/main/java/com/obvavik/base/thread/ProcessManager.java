package com.obvavik.base.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the process threads and keeps them by ID, so that their progress can be read and they can
 * be cancelled until their final state has been read.
 */
public final class ProcessManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessManager.class);

  /** How long a finished thread is kept when nobody reads its final state. */
  private static final long KEEP_FINISHED = 24 * 3600 * 1000L;

  private static final ProcessManager INSTANCE = new ProcessManager();

  /** The threads kept, by ID. */
  private final Map<String, ProcessThread> threads = new ConcurrentHashMap<>();

  /** When each kept thread was found finished, by ID. */
  private final Map<String, Long> finished = new ConcurrentHashMap<>();

  private final ProcessLogger logger = new ProcessLogger();

  private ProcessManager() {
  }

  /**
   * @return The process manager.
   */
  public static ProcessManager getInstance() {
    return INSTANCE;
  }

  /**
   * @return The logger of the process log, where the threads write their stages.
   */
  public ProcessLogger getLogger() {
    return this.logger;
  }

  /**
   * Gets a thread ready to run: its start is logged and, if kept, it can be found by its ID.
   * Used directly when the caller then runs the thread's work itself.
   *
   * @param thread The thread.
   * @param keep   Whether to keep the thread so that its progress can be read by its ID.
   */
  public void prepareForStart(ProcessThread thread, boolean keep) {
    // Old finished threads are dropped only here, when a thread is prepared; there is no timer.
    purge();
    // A thread that is not kept cannot be found, read or cancelled by its ID. A thread with the
    // same ID replaces the one kept before.
    if (keep) this.threads.put(thread.getThreadID(), thread);
    // The start is logged before the thread's work can begin.
    thread.starting();
  }

  /**
   * Starts a thread in the background and keeps it.
   *
   * @param thread The thread to start.
   */
  public void start(ProcessThread thread) {
    prepareForStart(thread, true);
    LOGGER.debug("Starting process thread {}: {}", thread.getThreadID(), thread.getName());
    thread.start();
  }

  /**
   * @param id The ID of the thread.
   * @return The thread, <code>null</code> if no thread with that ID is kept.
   */
  public ProcessThread getThread(String id) {
    return id != null ? this.threads.get(id) : null;
  }

  /**
   * Asks a thread to stop, if it is kept.
   *
   * @param id The ID of the thread.
   */
  public void cancel(String id) {
    ProcessThread thread = getThread(id);
    if (thread != null) thread.cancel();
  }

  /**
   * Stops keeping a thread if it is finished: its final state has been read.
   *
   * @param id The ID of the thread.
   */
  public void clearIfFinished(String id) {
    // Returning null from computeIfPresent removes the entry atomically, while running threads
    // stay kept. The result is also null when no thread has the ID, and removing its finish time
    // is then harmless.
    if (id != null && this.threads.computeIfPresent(id, (k, t) -> t.isFinished() ? null : t) == null) {
      this.finished.remove(id);
    }
  }

  /**
   * Cancels the running threads, gives them a moment to stop and forgets all threads.
   */
  public void shutdown() {
    // All threads are cancelled before any wait, so they stop at the same time. Each join then
    // waits at most 2 s.
    for (ProcessThread thread : this.threads.values()) {
      if (!thread.isFinished()) thread.cancel();
    }
    for (ProcessThread thread : this.threads.values()) {
      try {
        thread.join(2000);
      } catch (InterruptedException ex) {
        // The interrupt flag is restored, and the remaining threads are not waited for.
        Thread.currentThread().interrupt();
        break;
      }
    }
    this.threads.clear();
    this.finished.clear();
  }

  /**
   * Forgets the threads finished for longer than a day that nobody asked about.
   */
  private void purge() {
    long now = System.currentTimeMillis();
    // The maps are concurrent, so removing entries while iterating over them is allowed.
    for (ProcessThread thread : this.threads.values()) {
      if (!thread.isFinished()) continue;
      String id = thread.getThreadID();
      // The finish time is recorded at the first purge that sees the thread finished. If that
      // purge runs at time t, the thread goes at the first purge after t + 86,400,000 ms.
      if (now - this.finished.computeIfAbsent(id, k -> now) > KEEP_FINISHED) {
        this.threads.remove(id);
        this.finished.remove(id);
      }
    }
  }

}
