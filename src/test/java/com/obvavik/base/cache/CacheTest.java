package com.obvavik.base.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.benmanes.caffeine.cache.Cache;
import com.obvavik.service.TestServer;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.ehcache.spi.serialization.Serializer;
import org.junit.jupiter.api.Test;

/**
 * Caches made from their specs (limits, expiry, kept between runs), and the EHCache 2 caches
 * through {@link SafeCacheWrapper}.
 */
class CacheTest {

  /** A value that knows when it was cached. */
  record Stamped(long cachedAt) implements CacheElement, Serializable {
  }

  /** Writes strings as UTF-8, reversed, to show it is the one used. */
  static final class Reversed implements Serializer<String> {
    @Override
    public ByteBuffer serialize(String s) {
      return ByteBuffer.wrap(new StringBuilder(s).reverse().toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String read(ByteBuffer b) {
      return new StringBuilder(StandardCharsets.UTF_8.decode(b)).reverse().toString();
    }

    @Override
    public boolean equals(String s, ByteBuffer b) {
      return s.equals(read(b));
    }
  }

  private static String name(String prefix) {
    return prefix + "-" + System.nanoTime();
  }

  @Test
  void limitsAndExpiry() throws Exception {
    Cache<Integer, String> limited = CacheProvider.getOrCreateCache(CacheSpec.of(name("limit"), Integer.class, String.class, 3L, 0L));
    for (int i = 0; i < 20; i++) limited.put(i, "v" + i);
    limited.cleanUp();
    assertTrue(limited.estimatedSize() <= 3, "size " + limited.estimatedSize());

    PersistentCache<String, String> idle = PersistentCache.getInstance(
        CacheSpec.of(name("idle"), String.class, String.class, 10L, 0L).withTimeToIdle(Duration.ofMillis(600)));
    PersistentCache<String, String> live = PersistentCache.getInstance(
        CacheSpec.of(name("live"), String.class, String.class, 10L, 0L).withTimeToLive(Duration.ofMillis(600)));
    idle.put("a", "1");
    live.put("a", "1");
    Thread.sleep(350);
    assertEquals("1", idle.get("a"));
    assertEquals("1", live.get("a"));
    Thread.sleep(350);
    assertEquals("1", idle.get("a"), "read within its idle time");
    assertNull(live.get("a"), "written longer ago than its time to live");
    Thread.sleep(800);
    assertNull(idle.get("a"));
    // Same cache for the same spec, removal
    CacheSpec<String, String> spec = CacheSpec.of(name("same"), String.class, String.class, 10L, 0L);
    PersistentCache.getInstance(spec).put("k", "v");
    assertEquals("v", CacheProvider.getOrCreateCache(spec).getIfPresent("k"));
    PersistentCache.getInstance(spec).remove("k");
    assertNull(PersistentCache.getInstance(spec).get("k"));
  }

  @Test
  void keptBetweenRuns() throws Exception {
    TestServer.webapp();
    CacheSpec<String, String> serialized = CacheSpec.of(name("serialized"), String.class, String.class, 10L, 1L)
        .withValueSerializer(new Reversed());
    CacheSpec<Integer, Stamped> stamped = CacheSpec.of(name("stamped"), Integer.class, Stamped.class, 10L, 1L)
        .withTimeToLive(Duration.ofHours(1));
    CacheSpec<String, String> memory = CacheSpec.of(name("memory"), String.class, String.class, 10L, 0L);
    PersistentCache.getInstance(serialized).put("conversation", "hello");
    PersistentCache.getInstance(stamped).put(1, new Stamped(System.currentTimeMillis()));
    PersistentCache.getInstance(stamped).put(2, new Stamped(System.currentTimeMillis() - Duration.ofHours(2).toMillis()));
    PersistentCache.getInstance(memory).put("k", "v");

    CacheProvider.shutdown();
    assertTrue(Files.exists(CacheProvider.getPersistenceDirectory().resolve(serialized.name() + ".cache")));

    assertEquals("hello", PersistentCache.getInstance(serialized).get("conversation"));
    assertTrue(PersistentCache.getInstance(stamped).get(1) != null);
    assertNull(PersistentCache.getInstance(stamped).get(2), "cached longer ago than its time to live");
    assertNull(PersistentCache.getInstance(memory).get("k"), "no disk space, not kept");
    assertTrue(Files.notExists(CacheProvider.getPersistenceDirectory().resolve(serialized.name() + ".cache")), "read once");
  }

  @Test
  void ehcacheThroughShutdown() throws Exception {
    if (System.getProperty("obvavik.ehcache") == null) {
      System.setProperty("obvavik.ehcache", Files.createTempDirectory("obvavik-ehcache").toString());
    }
    // A manager made before another start set the folder keeps its own: begin with one on the folder
    CacheManager.getInstance().shutdown();
    SafeCacheWrapper<Long, String> pictures = SafeCacheWrapper.getInstance("profile-pictures");
    pictures.put(1L, "one");
    pictures.put(2L, "two");
    pictures.remove(2L);
    Element element = new Element(3L, "three", 7L);
    element.setTimeToIdle(60);
    pictures.putElement(element);
    // Flushed to disk at shutdown, read back by the next manager
    CacheManager.getInstance().shutdown();
    assertEquals("one", pictures.get(1L));
    assertNull(pictures.get(2L));
    assertEquals("three", pictures.get(3L));
    pictures.removeAll();
    assertNull(pictures.get(1L));
    // A cache without configuration is made with the defaults
    SafeCacheWrapper<String, String> other = SafeCacheWrapper.getInstance(name("other"));
    other.put("a", "b");
    assertEquals("b", other.get("a"));
  }

}
