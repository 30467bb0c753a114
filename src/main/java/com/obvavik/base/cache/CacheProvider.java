package com.obvavik.base.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the caches from their {@link CacheSpec}s (Caffeine in memory), one a name, and keeps them
 * between runs: at {@link #shutdown()} the caches given disk space are written to the persistence
 * directory, and read back when they are made again.
 *
 * <p>Global setting <code>maxCacheDiskSizeMB</code>: the most megabytes all caches write to disk
 * (512 by default).
 */
public final class CacheProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(CacheProvider.class);

  private static final long MB = 1024L * 1024L;

  /** The caches made, by name. */
  private static final Map<String, PersistentCache<?, ?>> CACHES = new ConcurrentHashMap<>();

  private CacheProvider() {
  }

  /**
   * @return The caches made so far, by name (a live view).
   */
  public static Map<String, PersistentCache<?, ?>> manager() {
    // An unmodifiable view: it shows later additions and the clearing at shutdown.
    return Collections.unmodifiableMap(CACHES);
  }

  /**
   * @return The most megabytes that all caches together write to disk.
   */
  public static long getMaxCacheDiskSizeMB() {
    // A negative setting counts as 0, so nothing is written.
    return Math.max(0, GlobalSettings.getLong("maxCacheDiskSizeMB", 512));
  }

  /**
   * @return The folder the caches are kept in between runs (<code>WEB-INF/state/cache</code>), or
   *         <code>null</code> if the web application is not known (then nothing is kept).
   */
  public static @Nullable Path getPersistenceDirectory() {
    String root = Settings.getContextPath();
    return root == null ? null : Path.of(root, "WEB-INF", "state", "cache");
  }

  /**
   * @param spec The definition of the cache.
   * @return The cache of that spec, made (and read back from disk) if it was not yet.
   * @throws IllegalArgumentException If another spec of the same name made a cache already.
   */
  public static <K, V> Cache<K, V> getOrCreateCache(CacheSpec<K, V> spec) {
    return get(spec).cache();
  }

  static <K, V> PersistentCache<K, V> get(CacheSpec<K, V> spec) {
    // computeIfAbsent runs this at most once per name. Concurrent callers for the same name wait
    // until the cache is made and read from disk.
    PersistentCache<?, ?> made = CACHES.computeIfAbsent(spec.name(), _ -> {
      PersistentCache<K, V> cache = new PersistentCache<>(spec);
      Path folder = getPersistenceDirectory();
      // Without disk space nothing is read back, and any file left from an earlier run stays
      // untouched.
      if (folder != null && spec.diskSizeMB() > 0) cache.load(folder);
      return cache;
    });
    // Record equality compares every component, so the same name with other heap entries or
    // another serializer instance throws. This check is also what makes the cast below hold.
    if (!made.spec().equals(spec)) throw new IllegalArgumentException("Cache " + spec.name() + " is defined otherwise");
    @SuppressWarnings("unchecked")
    PersistentCache<K, V> cache = (PersistentCache<K, V>) made;
    return cache;
  }

  /**
   * Writes the caches given disk space to the persistence directory, within their own space and
   * all together within {@link #getMaxCacheDiskSizeMB()}, then forgets all caches: the next
   * {@link #getOrCreateCache(CacheSpec)} makes them again from what was written.
   */
  public static synchronized void shutdown() {
    Path folder = getPersistenceDirectory();
    // One budget in bytes, shared by all caches and shrinking as each is written.
    long left = getMaxCacheDiskSizeMB() * MB;
    // A ConcurrentHashMap has no defined order, so which cache gets its space first is not fixed.
    for (PersistentCache<?, ?> cache : CACHES.values()) {
      if (folder == null || cache.spec().diskSizeMB() <= 0) continue;
      try {
        // Each cache gets the smaller of its own space and what is left. With nothing left, its
        // file is still written, holding only the end marker.
        left -= cache.save(folder, Math.min(left, cache.spec().diskSizeMB() * MB));
      } catch (IOException | RuntimeException ex) {
        // A failing cache is logged, the others are still written, and the budget is not reduced.
        LOGGER.warn("Unable to write cache {} to disk", cache.spec().name(), ex);
      }
    }
    // Forgotten, so that the next getOrCreateCache makes the cache again and reads what was just
    // written.
    CACHES.clear();
  }

}
