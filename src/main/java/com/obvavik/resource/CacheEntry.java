package com.obvavik.resource;

import com.obvavik.common.io.Resource;

/**
 * An entry of a {@link ResourceCache}: a resource by name, its information, its content when
 * small enough, and the time until which it is considered valid.
 */
public final class CacheEntry {

  /**
   * How long an entry stays valid without checking the file again, in milliseconds.
   */
  private static final long TTL = 5000L;

  /** The relative path of the resource. */
  private final String name;

  /** The resource, set once it is found. */
  public Resource resource;

  /** Information about the resource (dates, length, type), set once it is found. */
  public ResourceInfo info;

  /** How many times this entry was found in the cache. */
  public long accessCount;

  /** The bytes this entry holds in memory, set when its existence is recorded. */
  public long size;

  /**
   * False until exists(boolean) is called, so a new entry reads as not found.
   */
  private boolean exists;

  /**
   * Zero until updateTimestamp is called, so a new entry counts as expired.
   */
  private long timestamp;

  /**
   * @param name The relative path of the resource.
   */
  public CacheEntry(String name) {
    this.name = name;
  }

  /**
   * @return The relative path of the resource.
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return <code>true</code> if the resource is a file that exists.
   */
  public boolean exists() {
    return this.exists;
  }

  /**
   * Records whether the resource exists and counts the bytes of content held in memory.
   *
   * @param exists <code>true</code> if the resource is a file that exists.
   */
  public void exists(boolean exists) {
    this.exists = exists;
    byte[] content = this.resource != null ? this.resource.getContent() : null;
    // Only content held in memory counts, so a streamed or missing file gives 0. The cache adds
    // this value on load and subtracts it on unload, so it must not change while the entry is
    // cached.
    this.size = content != null ? content.length : 0;
  }

  /**
   * @return The time (in ms) until which this entry is valid.
   */
  public long timestamp() {
    return this.timestamp;
  }

  /**
   * Makes this entry valid for the next few seconds.
   */
  public void updateTimestamp() {
    // For example, called at 1000 ms, the entry stays valid until 6000 ms.
    this.timestamp = System.currentTimeMillis() + TTL;
  }

  @Override
  public String toString() {
    return this.name + (this.exists ? " (" + this.size + " bytes cached)" : " (not found)");
  }

}
