package com.obvavik.thread;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the background tasks that loop until interrupted (updates, schedules, notifications,
 * reminders), each in a daemon thread of its own, and stops them at shutdown.
 */
public final class BackgroundThreadsManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(BackgroundThreadsManager.class);

  /** How long shutdown waits for each thread to end, in milliseconds. */
  private static final long WAIT = 5000;

  private static final BackgroundThreadsManager INSTANCE = new BackgroundThreadsManager();

  private final List<Thread> threads = new ArrayList<>();

  private BackgroundThreadsManager() {
  }

  /**
   * @return The single manager.
   */
  public static BackgroundThreadsManager getInstance() {
    return INSTANCE;
  }

  /**
   * Starts a task in a daemon thread: the task itself if it is a thread not started yet.
   *
   * @param task The task, which must end when its thread is interrupted.
   */
  public synchronized void start(Runnable task) {
    // A Thread that has already started cannot be started again, so it is run as the task of a new
    // thread instead.
    Thread thread = task instanceof Thread t && t.getState() == Thread.State.NEW ? t
        : new Thread(task, "ps-" + task.getClass().getSimpleName());
    thread.setDaemon(true);
    thread.start();
    this.threads.add(thread);
  }

  /**
   * Interrupts the threads started and waits a few seconds for each to end.
   */
  public synchronized void shutdown() {
    // Every thread is interrupted before any join, so they all stop at once. The wait can still
    // reach 5 seconds per thread, e.g. 20 seconds for 4 stuck threads.
    this.threads.forEach(Thread::interrupt);
    for (Thread thread : this.threads) {
      try {
        thread.join(WAIT);
      } catch (InterruptedException ex) {
        // Keeps the interrupt for the caller and stops waiting. The list is still cleared below.
        Thread.currentThread().interrupt();
        break;
      }
      if (thread.isAlive()) LOGGER.warn("Background thread {} did not stop", thread.getName());
    }
    this.threads.clear();
  }

}
