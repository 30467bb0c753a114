package com.obvavik.base.cache;

/**
 * A cached value that knows when it was first cached and keeps that time when written to disk:
 * a {@link PersistentCache} read back at start drops such a value once its time to live has passed
 * since then.
 */
public interface CacheElement {

  /**
   * @return When the value was first cached, in milliseconds since the epoch.
   */
  long cachedAt();

}
