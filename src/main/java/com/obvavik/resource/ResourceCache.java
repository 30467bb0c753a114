package com.obvavik.resource;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache of a resource manager: entries by name, within a limited number of bytes.
 *
 * <p>Lookups may run concurrently; callers lock the cache around {@link #allocate},
 * {@link #load} and {@link #unload}.
 */
public final class ResourceCache {

  /** The most bytes of content the cache holds. */
  private static final long MAX_SIZE = 10L * 1024 * 1024;

  /**
   * A concurrent map lets lookup run without the callers' lock.
   */
  private final Map<String, CacheEntry> entries = new ConcurrentHashMap<>();

  /** The bytes held by the entries. */
  private long size = 0;

  /**
   * @param name The relative path of the resource.
   * @return The cached entry or <code>null</code>.
   */
  public CacheEntry lookup(String name) {
    return this.entries.get(name);
  }

  /**
   * Makes room for an entry of the given size, dropping the least accessed entries if needed.
   *
   * @param space The bytes needed.
   * @return <code>true</code> if there is room for them now.
   */
  public boolean allocate(long space) {
    // A request over 10 MB fails at once, without evicting anything.
    if (space > MAX_SIZE) return false;
    while (this.size + space > MAX_SIZE && !this.entries.isEmpty()) {
      // Drops the entry with the lowest access count, and ties go to whichever the stream meets
      // first. The loop ends when there is room or the cache is empty.
      CacheEntry least = this.entries.values().stream()
          .min(Comparator.comparingLong(e -> e.accessCount)).get();
      unload(least.getName());
    }
    return this.size + space <= MAX_SIZE;
  }

  /**
   * @param entry The entry to add.
   */
  public void load(CacheEntry entry) {
    CacheEntry previous = this.entries.put(entry.getName(), entry);
    // Replacing an entry subtracts its old size, so the total stays the sum of the entries held.
    if (previous != null) this.size -= previous.size;
    this.size += entry.size;
  }

  /**
   * @param name The relative path of the resource.
   * @return <code>true</code> if an entry was removed.
   */
  public boolean unload(String name) {
    CacheEntry removed = this.entries.remove(name);
    if (removed == null) return false;
    this.size -= removed.size;
    return true;
  }

}
