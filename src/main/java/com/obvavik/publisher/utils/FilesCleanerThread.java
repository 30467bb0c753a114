package com.obvavik.publisher.utils;

import com.obvavik.common.properties.Settings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes, every hour, the files of the publish engine not modified for a day, and the folders
 * left empty: the session files (the results of publish jobs that members download,
 * <code>WEB-INF/state/publish/session</code>) and the working files of the jobs
 * (<code>WEB-INF/state/publish/working</code>).
 */
public final class FilesCleanerThread extends Thread {

  private static final Logger LOGGER = LoggerFactory.getLogger(FilesCleanerThread.class);

  /** How old a file is when deleted. */
  private static final Duration MAX_AGE = Duration.ofDays(1);

  /** How long between two cleanings, in milliseconds. */
  private static final long INTERVAL = Duration.ofHours(1).toMillis();

  /**
   * Guarded by the class lock. start and stopAllFilesCleaner are both static synchronized.
   */
  private static final List<FilesCleanerThread> CLEANERS = new ArrayList<>();

  private final Path folder;

  private FilesCleanerThread(Path folder) {
    super("ps-files-cleaner-" + folder.getFileName());
    this.folder = folder;
    // A daemon thread does not keep the JVM running if stopAllFilesCleaner is never called.
    setDaemon(true);
  }

  /**
   * Starts cleaning the session files of the publish engine.
   */
  public static void startSessionFilesCleaner() {
    start("session");
  }

  /**
   * Starts cleaning the working files of the publish engine.
   */
  public static void startWorkingFilesCleaner() {
    start("working");
  }

  private static synchronized void start(String name) {
    FilesCleanerThread cleaner = new FilesCleanerThread(Path.of(Settings.getContextPath(), "WEB-INF", "state", "publish", name));
    cleaner.start();
    CLEANERS.add(cleaner);
  }

  /**
   * Stops the cleaners started and waits for them to end.
   */
  public static synchronized void stopAllFilesCleaner() {
    // All cleaners are interrupted before any join, so they stop in parallel rather than one after
    // another.
    CLEANERS.forEach(Thread::interrupt);
    for (FilesCleanerThread cleaner : CLEANERS) {
      try {
        // Waits at most one hour per cleaner, so one still busy in clean may outlive this call.
        cleaner.join(INTERVAL);
      } catch (InterruptedException ex) {
        // Keeps the caller's interrupt. Cleaners not yet joined are not waited for, but the list
        // is still cleared.
        Thread.currentThread().interrupt();
        break;
      }
    }
    CLEANERS.clear();
  }

  @Override
  public void run() {
    while (!isInterrupted()) {
      clean(this.folder, MAX_AGE);
      try {
        Thread.sleep(INTERVAL);
      } catch (InterruptedException ex) {
        // Interrupting the sleep clears the flag, so the thread returns here. An interrupt during
        // clean ends the loop at the next check.
        return;
      }
    }
  }

  /**
   * Deletes the files in a folder and its subfolders not modified for a time, then the subfolders
   * left empty that are as old.
   */
  static void clean(Path folder, Duration maxAge) {
    if (!Files.isDirectory(folder)) return;
    // With a one-day age, anything last modified at or before this time yesterday is deleted.
    FileTime limit = FileTime.from(Instant.now().minus(maxAge));
    List<Path> old = new ArrayList<>();
    try (Stream<Path> paths = Files.walk(folder)) {
      for (Path path : (Iterable<Path>) paths::iterator) {
        // The root folder itself is never deleted. A path that vanishes during the walk throws and
        // ends this pass, which is logged and tried again in an hour.
        if (!path.equals(folder) && Files.getLastModifiedTime(path).compareTo(limit) <= 0) old.add(path);
      }
      // Deepest first, so that a folder is seen after what it holds
      old.sort(Comparator.reverseOrder());
      for (Path path : old) {
        if (Files.isDirectory(path)) {
          try (Stream<Path> left = Files.list(path)) {
            // A folder still holding something, such as younger files, is kept.
            if (left.findAny().isPresent()) continue;
          }
        }
        Files.deleteIfExists(path);
      }
    } catch (IOException | UncheckedIOException ex) {
      LOGGER.warn("Unable to clean {}", folder, ex);
    }
  }

}
