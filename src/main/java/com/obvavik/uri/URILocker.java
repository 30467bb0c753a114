package com.obvavik.uri;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locks on files and folders being moved by a process thread: a path is taken while a lock is
 * held on it, on a folder holding it or on a file inside it.
 */
public final class URILocker {

  /** The ID of the thread holding each locked path (canonical paths). */
  private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

  private URILocker() {
  }

  /**
   * @param path The canonical path of a file or folder
   * @return The ID of the thread holding a lock on the path, an ancestor or a descendant, or null
   */
  public static String getLocker(String path) {
    // This is a linear scan over every held lock.
    for (Map.Entry<String, String> lock : LOCKS.entrySet()) {
      String locked = lock.getKey();
      // The separator is appended so that "/a/b" does not match "/a/bc", only "/a/b" and paths
      // below it.
      if (locked.equals(path) || path.startsWith(locked + File.separator) || locked.startsWith(path + File.separator))
        return lock.getValue();
    }
    return null;
  }

  /**
   * @param path     The canonical path to lock
   * @param threadid The ID of the thread taking the lock
   */
  public static void lock(String path, String threadid) {
    // This replaces any holder of the same path. Checking against other holders is done through
    // getLocker.
    LOCKS.put(path, threadid);
  }

  /**
   * @param path The canonical path to release
   */
  public static void unlock(String path) {
    // Removal goes by path only, whichever thread took the lock.
    LOCKS.remove(path);
  }

}
