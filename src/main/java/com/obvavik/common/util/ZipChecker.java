package com.obvavik.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks that a file is a readable ZIP archive and is not malicious: no entry may leave the
 * folder it is unpacked in, and the archive may not unpack to too many entries or bytes or
 * expand far beyond its size (a "zip bomb"). Sizes are counted while inflating, not taken from
 * the headers, which may lie.
 */
public final class ZipChecker {

  /** Most entries an archive may hold. */
  static final int MAX_ENTRIES = 100_000;

  /** Most bytes an archive may unpack to. */
  static final long MAX_TOTAL_SIZE = 4L * 1024 * 1024 * 1024;

  /** Highest ratio of unpacked bytes to the archive's size, applied past {@link #RATIO_THRESHOLD}. */
  static final int MAX_RATIO = 100;

  /** Unpacked size under which the ratio is not checked. */
  static final long RATIO_THRESHOLD = 10L * 1024 * 1024;

  private final File file;

  private String error;

  /**
   * @param file The ZIP file to check.
   */
  public ZipChecker(File file) {
    this.file = file;
  }

  /**
   * Checks the file; afterwards {@link #hasError()} tells whether it failed.
   */
  public void check() {
    // Cleared first, so the same checker can check again.
    this.error = null;
    long total = 0;
    int count = 0;
    byte[] buffer = new byte[8192];
    // 100 times the archive's size, at least 10 MiB, at most 4 GiB: a 1 MiB archive may unpack to
    // 100 MiB, a 50 KiB one still to 10 MiB.
    long limit = Math.min(MAX_TOTAL_SIZE, Math.max(RATIO_THRESHOLD, MAX_RATIO * this.file.length()));
    try (ZipFile zip = new ZipFile(this.file)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        // Counted before an entry is read, so an archive with too many entries fails without
        // inflating them.
        if (++count > MAX_ENTRIES) {
          this.error = "More than " + MAX_ENTRIES + " entries";
          return;
        }
        // Backslashes count as separators, as archives made on Windows can use them.
        String name = entry.getName().replace('\\', '/');
        // Rejects absolute paths, drive letters such as "C:" and any ".." segment; the added
        // slashes also catch ".." at the start or end.
        if (name.startsWith("/") || name.matches("^[A-Za-z]:.*") || ("/" + name + "/").contains("/../")) {
          this.error = "Entry outside the archive folder: " + entry.getName();
          return;
        }
        // Folders hold no data to count.
        if (entry.isDirectory()) continue;
        try (InputStream in = zip.getInputStream(entry)) {
          for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            // The total runs across all entries and counts inflated bytes, so a header giving a
            // small size cannot hide the real one.
            total += n;
            if (total > limit) {
              this.error = "Unpacks to more than " + limit + " bytes from " + this.file.length();
              return;
            }
          }
        }
      }
    } catch (IOException | RuntimeException ex) {
      // Malformed archives can also raise unchecked exceptions, which end here as an invalid file.
      this.error = "Invalid ZIP file: " + ex.getMessage();
    }
  }

  /**
   * @return <code>true</code> if the last check found a problem.
   */
  public boolean hasError() {
    return this.error != null;
  }

  /**
   * @return The problem the last check found, or <code>null</code>.
   */
  public String getError() {
    return this.error;
  }

}
