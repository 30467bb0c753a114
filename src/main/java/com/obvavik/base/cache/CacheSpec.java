package com.obvavik.base.cache;

import java.time.Duration;

import org.ehcache.spi.serialization.Serializer;
import org.jspecify.annotations.Nullable;

/**
 * The definition of a cache that {@link CacheProvider} makes: defined once, next to the class
 * that uses the cache.
 *
 * @param <K>             The type of the keys.
 * @param <V>             The type of the values.
 * @param name            The name of the cache, unique; also names its file on disk.
 * @param keyType         The type of the keys.
 * @param valueType       The type of the values.
 * @param heapEntries     The most entries kept in memory.
 * @param diskSizeMB      The most megabytes of values written to disk at shutdown and read back
 *                        at the next start; 0 to keep nothing between runs.
 * @param timeToLive      How long an entry is kept after it was written; <code>null</code> for no
 *                        limit.
 * @param timeToIdle      How long an entry is kept after it was last read or written;
 *                        <code>null</code> for no limit.
 * @param valueSerializer How values are written to disk; <code>null</code> for Java
 *                        serialization.
 */
public record CacheSpec<K, V>(String name, Class<K> keyType, Class<V> valueType, long heapEntries,
    long diskSizeMB, @Nullable Duration timeToLive, @Nullable Duration timeToIdle,
    @Nullable Serializer<V> valueSerializer) {

  /**
   * @return A spec without expiry, whose values are written to disk with Java serialization.
   */
  public static <K, V> CacheSpec<K, V> of(String name, Class<K> keyType, Class<V> valueType,
      long heapEntries, long diskSizeMB) {
    // No expiry and no serializer. The with methods add them, each returning a new spec.
    return new CacheSpec<>(name, keyType, valueType, heapEntries, diskSizeMB, null, null, null);
  }

  /**
   * @param time How long an entry is kept after it was written.
   * @return This spec with that time to live.
   */
  public CacheSpec<K, V> withTimeToLive(Duration time) {
    // The spec is immutable. A spec made again for the same name must equal the first one, so a
    // serializer without its own equals must be the same instance.
    return new CacheSpec<>(name, keyType, valueType, heapEntries, diskSizeMB, time, timeToIdle, valueSerializer);
  }

  /**
   * @param time How long an entry is kept after it was last read or written.
   * @return This spec with that time to idle.
   */
  public CacheSpec<K, V> withTimeToIdle(Duration time) {
    return new CacheSpec<>(name, keyType, valueType, heapEntries, diskSizeMB, timeToLive, time, valueSerializer);
  }

  /**
   * @param serializer How values are written to disk.
   * @return This spec with that serializer.
   */
  public CacheSpec<K, V> withValueSerializer(Serializer<V> serializer) {
    return new CacheSpec<>(name, keyType, valueType, heapEntries, diskSizeMB, timeToLive, timeToIdle, serializer);
  }

}
