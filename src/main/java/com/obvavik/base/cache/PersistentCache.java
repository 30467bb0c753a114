package com.obvavik.base.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache made from its {@link CacheSpec} by {@link CacheProvider}: entries in memory, expiring as
 * the spec says; when the spec gives it disk space, its entries are written to disk at
 * {@link CacheProvider#shutdown()} and read back when it is made at the next start.
 *
 * @param <K> The type of the keys.
 * @param <V> The type of the values.
 */
public final class PersistentCache<K, V> {

  private static final Logger LOGGER = LoggerFactory.getLogger(PersistentCache.class);

  private final CacheSpec<K, V> spec;

  private final Cache<K, V> cache;

  PersistentCache(CacheSpec<K, V> spec) {
    this.spec = spec;
    // The bound counts entries, not bytes.
    Caffeine<Object, Object> builder = Caffeine.newBuilder().maximumSize(spec.heapEntries());
    // When both times are set, an entry expires at whichever comes first.
    if (spec.timeToLive() != null) builder.expireAfterWrite(spec.timeToLive());
    if (spec.timeToIdle() != null) builder.expireAfterAccess(spec.timeToIdle());
    this.cache = builder.build();
  }

  /**
   * @param spec The definition of the cache.
   * @return The cache of that spec, made (and read back from disk) if it was not yet.
   */
  public static <K, V> PersistentCache<K, V> getInstance(CacheSpec<K, V> spec) {
    return CacheProvider.get(spec);
  }

  /**
   * @param key The key.
   * @return The value, <code>null</code> if none or expired.
   */
  public @Nullable V get(K key) {
    return this.cache.getIfPresent(key);
  }

  /**
   * @param key   The key.
   * @param value The value to keep under it.
   */
  public void put(K key, V value) {
    this.cache.put(key, value);
  }

  /**
   * @param key The key whose entry is removed.
   */
  public void remove(K key) {
    this.cache.invalidate(key);
  }

  CacheSpec<K, V> spec() {
    return this.spec;
  }

  Cache<K, V> cache() {
    return this.cache;
  }

  /**
   * Writes the entries to the file of the cache in a folder, as long as their values fit.
   *
   * @return The bytes of values written.
   */
  long save(Path folder, long maxBytes) throws IOException {
    Files.createDirectories(folder);
    long written = 0;
    // The file is replaced by each save.
    try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(file(folder))))) {
      for (Map.Entry<K, V> entry : this.cache.asMap().entrySet()) {
        // Only value bytes count toward the budget, not keys. The first value that does not fit
        // ends the save, even if later, smaller ones would fit.
        byte[] value = toBytes(entry.getValue());
        if (written + value.length > maxBytes) break;
        out.writeObject(entry.getKey());
        // Each value is written as a byte array of its own, so that load can decode it with the
        // spec's serializer.
        out.writeObject(value);
        written += value.length;
      }
      // null marks the end, where load stops reading.
      out.writeObject(null);
    }
    return written;
  }

  /**
   * Reads back the entries written by {@link #save(Path, long)} and deletes the file, so that a
   * start after a crash does not read stale entries.
   */
  void load(Path folder) {
    Path file = file(folder);
    if (!Files.exists(file)) return;
    try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
      for (Object key = in.readObject(); key != null; key = in.readObject()) {
        Object value = fromBytes((byte[]) in.readObject());
        // Entries of another type, such as after a class changed, and entries past their time to
        // live are skipped. A restored entry's expireAfterWrite restarts from this put.
        if (!this.spec.keyType().isInstance(key) || !this.spec.valueType().isInstance(value) || expired(value)) continue;
        this.cache.put(this.spec.keyType().cast(key), this.spec.valueType().cast(value));
      }
    } catch (IOException | ClassNotFoundException | RuntimeException ex) {
      // A failure ends reading, and the entries read before it stay in the cache.
      LOGGER.warn("Unable to read cache {} from disk", this.spec.name(), ex);
    }
    try {
      // The file is deleted even after a failure, so a broken file is not read again at the next
      // start.
      Files.delete(file);
    } catch (IOException ex) {
      LOGGER.warn("Unable to delete {}", file, ex);
    }
  }

  private boolean expired(Object value) {
    // Only CacheElement values with a time to live can expire here, e.g. cachedAt 1000 with a 500
    // ms time to live is dropped once the clock passes 1500.
    return value instanceof CacheElement element && this.spec.timeToLive() != null
        && element.cachedAt() + this.spec.timeToLive().toMillis() < System.currentTimeMillis();
  }

  private Path file(Path folder) {
    return folder.resolve(this.spec.name() + ".cache");
  }

  private byte[] toBytes(V value) throws IOException {
    if (this.spec.valueSerializer() != null) {
      ByteBuffer buffer = this.spec.valueSerializer().serialize(value);
      // Only the bytes between position and limit are copied.
      byte[] bytes = new byte[buffer.remaining()];
      buffer.get(bytes);
      return bytes;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Each value gets its own stream and so its own stream header, which lets fromBytes read it
    // alone.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(value);
    }
    return bytes.toByteArray();
  }

  private Object fromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
    if (this.spec.valueSerializer() != null) return this.spec.valueSerializer().read(ByteBuffer.wrap(bytes));
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return in.readObject();
    }
  }

}
