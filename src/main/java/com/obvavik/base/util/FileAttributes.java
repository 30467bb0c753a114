package com.obvavik.base.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Attributes found for files being loaded (title, labels... from their metadata), kept in memory
 * so that a file is inspected once.
 *
 * <p>Attributes belong to one state of a file: once the file changes (its date or length), they are
 * gone.
 */
public final class FileAttributes {

  /** The attributes with the state of the file they were found for, by absolute path. */
  private static final Map<String, Entry> ATTRIBUTES = new ConcurrentHashMap<>();

  private FileAttributes() {
  }

  /**
   * @param file A file
   * @return A copy of the attributes kept for the file as it is now, <code>null</code> if there are none
   */
  public static Map<String, String> getAttributes(File file) {
    Entry entry = ATTRIBUTES.get(file.getAbsolutePath());
    if (entry == null) return null;
    // The length is checked too, since a change within the resolution of lastModified keeps the
    // same date.
    if (entry.modified != file.lastModified() || entry.length != file.length()) {
      // The two-argument remove drops only this stale entry, not one a concurrent put has just
      // stored.
      ATTRIBUTES.remove(file.getAbsolutePath(), entry);
      return null;
    }
    // A copy, so callers cannot change what is kept.
    return new HashMap<>(entry.attributes);
  }

  /**
   * @param file       A file
   * @param attributes Its attributes (copied)
   */
  public static void putAttributes(File file, Map<String, String> attributes) {
    // Keyed by absolute path, so relative and absolute File objects for one file share an entry.
    ATTRIBUTES.put(file.getAbsolutePath(), new Entry(new HashMap<>(attributes), file.lastModified(), file.length()));
  }

  /**
   * @param file A file whose attributes are no longer right
   */
  public static void clear(File file) {
    ATTRIBUTES.remove(file.getAbsolutePath());
  }

  private record Entry(Map<String, String> attributes, long modified, long length) {
  }

}
