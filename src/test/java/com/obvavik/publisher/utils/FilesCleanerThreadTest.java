package com.obvavik.publisher.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

/**
 * Old publish files and the folders they leave empty are deleted; recent ones stay.
 */
class FilesCleanerThreadTest {

  @Test
  void deletesOnlyOldFiles() throws Exception {
    Path root = Files.createTempDirectory("obvavik-session");
    FileTime old = FileTime.from(Instant.now().minus(Duration.ofDays(2)));
    Path oldJob = Files.createDirectories(root.resolve("job1/out"));
    Path oldFile = Files.writeString(oldJob.resolve("result.pdf"), "x");
    Path runningJob = Files.createDirectories(root.resolve("job2"));
    Path newFile = Files.writeString(runningJob.resolve("result.pdf"), "y");
    for (Path p : new Path[] {oldFile, oldJob, oldJob.getParent(), runningJob}) Files.setLastModifiedTime(p, old);

    FilesCleanerThread.clean(root, Duration.ofDays(1));

    assertFalse(Files.exists(root.resolve("job1")), "old files and the folders they leave empty");
    assertTrue(Files.exists(newFile), "a recent file");
    assertTrue(Files.exists(runningJob), "an old folder holding a recent file");
    assertTrue(Files.exists(root));
  }

}
