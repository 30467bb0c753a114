package com.obvavik.thread;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The background tasks run until the shutdown stops them.
 */
class BackgroundThreadsManagerTest {

  @Test
  void shutdownStopsTheTasks() throws Exception {
    CountDownLatch running = new CountDownLatch(1);
    Thread[] thread = new Thread[1];
    BackgroundThreadsManager.getInstance().start(() -> {
      thread[0] = Thread.currentThread();
      running.countDown();
      try {
        Thread.sleep(60_000);
      } catch (InterruptedException ex) {
        // stopped
      }
    });
    assertTrue(running.await(5, TimeUnit.SECONDS));
    assertTrue(thread[0].isDaemon());
    BackgroundThreadsManager.getInstance().shutdown();
    assertFalse(thread[0].isAlive());
  }

}
