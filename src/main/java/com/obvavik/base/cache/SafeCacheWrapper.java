package com.obvavik.base.cache;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A typed view of an EHCache 2 cache (configured in <code>ehcache.xml</code>) that a failing
 * cache never breaks: the cache is looked up by name at each call, so that it is found again
 * after the cache manager was shut down and made anew; an entry that cannot be read (e.g. written
 * to disk by an older version) is removed and reads as missing; failures are logged.
 *
 * @param <K> The type of the keys.
 * @param <V> The type of the values.
 */
public final class SafeCacheWrapper<K, V> {

  private static final Logger LOGGER = LoggerFactory.getLogger(SafeCacheWrapper.class);

  private final String name;

  private SafeCacheWrapper(String name) {
    this.name = name;
  }

  /**
   * @param name The name of the cache; made with the default settings if not configured.
   * @return A wrapper of that cache.
   */
  public static <K, V> SafeCacheWrapper<K, V> getInstance(String name) {
    return new SafeCacheWrapper<>(name);
  }

  private Ehcache cache() {
    // Looked up at each call, so that a cache manager made anew is used. An unconfigured name gets
    // the manager's default settings.
    return CacheManager.getInstance().addCacheIfAbsent(this.name);
  }

  /**
   * @param key The key.
   * @return The value, <code>null</code> if none, expired or unreadable.
   */
  @SuppressWarnings("unchecked")
  public @Nullable V get(K key) {
    try {
      Element element = cache().get(key);
      // The cast is unchecked, so a value of another type only fails where the caller uses it.
      return element == null ? null : (V) element.getObjectValue();
    } catch (RuntimeException ex) {
      // Logged without a stack trace. The entry is then removed so that the next read does not
      // fail again.
      LOGGER.warn("Unable to read {} from cache {}: {}", key, this.name, ex.toString());
      remove(key);
      return null;
    }
  }

  /**
   * @param key   The key.
   * @param value The value to keep under it.
   */
  public void put(K key, V value) {
    // A plain element takes the cache's configured expiry.
    putElement(new Element(key, value));
  }

  /**
   * @param element The entry to keep, with its own version or expiry.
   */
  public void putElement(Element element) {
    try {
      cache().put(element);
    } catch (RuntimeException ex) {
      // The value is then simply not cached.
      LOGGER.warn("Unable to write {} to cache {}", element.getObjectKey(), this.name, ex);
    }
  }

  /**
   * @param key The key whose entry is removed.
   */
  public void remove(K key) {
    try {
      cache().remove(key);
    } catch (RuntimeException ex) {
      LOGGER.warn("Unable to remove {} from cache {}", key, this.name, ex);
    }
  }

  /**
   * Removes all entries.
   */
  public void removeAll() {
    try {
      cache().removeAll();
    } catch (RuntimeException ex) {
      LOGGER.warn("Unable to clear cache {}", this.name, ex);
    }
  }

}
