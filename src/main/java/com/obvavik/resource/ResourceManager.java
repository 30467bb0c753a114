package com.obvavik.resource;

import com.obvavik.common.io.Files;
import com.obvavik.common.io.Resource;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of resource management methods.
 *
 * <p>Implements caching in memory for frequently used resources.
 *
 * <p>A resource manager can only deal with uniform resources and not other collections
 * of resources, so it does not support directories.
 *
 * <p>Each servlet or other component can use its own copy of the manager. Each manager
 * is independent of the others and maintains its own resource cache, but all caches
 * implement the same algorithm.
 */
public final class ResourceManager {

  // SINGLETON
// ////////////////////////////////////////////////////////////////

  /**
   * Our application's logger instance.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceManager.class);

// CONSTANTS
// //////////////////////////////////////////////////////////////

  /**
   * Size in bytes of the largest resource to cache.
   */
  private static final int CACHE_OBJECT_MAX_SIZE = 512 * 1024;

// PRIVATE FIELDS
// /////////////////////////////////////////////////////////////////

  /** The root folder used for resource management. */
  private final File _root;

  /** The cache entry */
  private final ResourceCache cache;

// CONSTRUCTOR
// /////////////////////////////////////////////////////////////////

  /**
   * Creates a resource manager starting from the resource specified as root.
   *
   * <p>If the root is null or does not exist, an exception is thrown.
   *
   * @param root The root from which the resources can be accessed.
   */
  public ResourceManager(File root) {
    // Both checks run once; the root is not rechecked if it is later removed.
    if (root == null)
      throw new IllegalArgumentException("Cannot create resource manager from null file.");
    if (!root.exists())
      throw new IllegalArgumentException("Cannot create resource manager from "
          + root.getName() + " - does not exist");
    _root = root;
    this.cache = new ResourceCache();
    LOGGER.debug("Creating a resource manager for {}", root.getAbsolutePath());
  }

// METHODS
// ///////////////////////////////////////////////////////////////////

  /**
   * @return The root folder for this resource manager
   */
  public File getRoot() {
    return _root;
  }

// CACHING RESOURCES
// ////////////////////////////////////////////////////////////


  /**
   * Look up a cached resource in the cache. If not found, retrieve it using the file system. Then,
   * cache it if it is found and allocate it a new timestamp
   *
   * @param name The relative path of the resource.
   *
   * @return The corresponding <code>CacheEntry</code> or <code>null</code> if the name is <code>null</code>
   * @throws IOException If there was a problem while getting the file
   *
   */
  public CacheEntry lookupCache(String name) throws IOException {

    // No name, nothing to look up
    if (name == null) {
      return null;
    }

    // Look up the resource entry in the cache
    CacheEntry entry = this.cache.lookup(name);

    // in case the resource isn't there yet
    if (entry == null) {
      // A missed lookup creates and loads a new entry, which may still not be cached if space runs
      // out.
      entry = new CacheEntry(name);
      cacheLoad(entry);
    }

    // normal case, validate if the entry has changed since the last access
    else {

      // the time limit has expired
      // or the entry has been changed
      // or the file doesn't exists anymore

      // if it is not valid anymore then invalidate the cache entry then reload it
      if (!validate(entry)) {
        // try revalidating
        boolean outdated = !revalidate(entry);
        // if can't be revalidated then completely reload it
        if (outdated) {
          // The stale entry is removed before reloading, so cacheLoad's duplicate check does not
          // drop the fresh one.
          cacheUnload(entry.getName());
          entry = new CacheEntry(name);
          cacheLoad(entry);
          // A freshly reloaded entry returns without adding to its access count.
          return entry;
        }
        // else it's valid, so just update the timestamps
        entry.updateTimestamp();
      }

      // Access is only counted on cache hits, not on first load.
      entry.accessCount++;

    }

    return entry;

  } // end of lookupCache() method

  /**
   * Check if cache entry is valid - didn't run out of time.
   *
   * @param entry Entry to check
   * @return <code>false</code> if entry in cache is outdated.
   * @see CacheEntry
   */
  protected boolean validate(CacheEntry entry) {

    // An existing entry without loaded content is never valid
    if (!(entry.exists() && (entry.resource == null || entry.resource.getContent() == null))) {
      // Valid until the timestamp expires
      if (System.currentTimeMillis() < entry.timestamp())
        return true;
      else
        return false;

    } else
      return false;

  }

  /**
   * Check if an entry can be revalidated.
   *
   * @param entry Entry to change
   * @return <code>false</code> if entry in cache is outdated.
   * @see CacheEntry
   */
  protected boolean revalidate(CacheEntry entry) {

    // For a quick revalidation, compares these fields between the cached entry and current entry
    long lastModified;
    long contentLength;
    long infoLastModified;
    long infoContentLength;

    // A missing entry cannot be revalidated
    if (!entry.exists()) {
      return false;
    }


    // Doesn't have any resource information anymore, so force re-caching the information
    else if (entry.info == null) {
      return false;
    }

    // Information from the cached entry
    lastModified = entry.info.getLastModified();
    contentLength = entry.info.getContentLength();
    // A non-positive date cannot prove the file unchanged, so the entry is reloaded.
    if (lastModified <= 0) {
      return false;
    }

    // Try retrieving the file information
    ResourceInfo info = loadInfo(entry.resource.getFile());

    // We have the information let's compare them
    if (info != null) {
      infoLastModified = info.getLastModified();
      infoContentLength = info.getContentLength();
      // Only date and size are compared; a change keeping both the same goes unnoticed.
      return lastModified == infoLastModified && contentLength == infoContentLength;
    }

    // Most likely security exception. We invalidate
    return false;

  }

  /**
   * Load the resource for the specified cache entry and cache it unless another entry with the
   * same name is already cached or space cannot be allocated.
   *
   * @param entry The cache entry to load in the cache.
   * @throws IOException If a problem while occured
   * @see CacheEntry
   */
  protected void cacheLoad(CacheEntry entry) throws IOException {

    LOGGER.debug("Loading cache entry {}", entry);

    String name = entry.getName();

    // Access the resource
    File file = Files.descendantFile(_root, name);
    // Canonical paths resolve links and '..' so a name cannot escape the root; this check runs
    // before any file access.
    if (!file.getCanonicalFile().toPath().startsWith(_root.getCanonicalFile().toPath())) {
      LOGGER.error("Path results in a file outside base folder: " + name);
      throw new IOException("Path results in a file outside base folder");
    }
    // exists only if file exists and is not a directory

    boolean exists = file.exists() && !file.isDirectory();

    // Initialise
    if (exists) {

      // Try obtaining the resource info if necessary
      if (entry.info == null) {
        entry.info = loadInfo(file);
      }

      // Create the resource only as necessary
      if (entry.resource == null) {
        entry.resource = new Resource(file);
      }

      // Load the content if small enough
      if (entry.resource.getContent() == null) {
        long length = entry.info.getContentLength();
        // Only files under 512 KB have their content held in memory; larger ones are streamed each
        // time.
        if (length >= 0 && length < CACHE_OBJECT_MAX_SIZE) {
          entry.resource.loadContent();
        }
      }

    }

    // Set the flags
    entry.exists(exists);
    // The timestamp is refreshed even for missing files, so absence is cached too.
    entry.updateTimestamp();

    // Then cache it
    synchronized (this.cache) {
      // Another thread might cache it first, so check again...
      if (this.cache.lookup(name) == null && this.cache.allocate(entry.size)) {
        // Checking again under the lock avoids two threads caching the same name; the loser's
        // entry is still returned but not cached.
        this.cache.load(entry);
      }
    }

  } // end of cacheLoad()

  /**
   * Remove a resource from the controller's cache, e.g if it has been modified.
   */
  protected boolean cacheUnload(String name) {

    // No cache
    if (this.cache == null) {
      return false;
    }

    LOGGER.debug("Unloading cache entry {}", name);

    boolean unload = false;

    // Unloading shares the lock with loading so the two cannot interleave.
    synchronized (this.cache) {
      unload = this.cache.unload(name);
    }

    return unload;

  }

// PRIVATE UTILITY METHODS
// ///////////////////////////////////////////////////////

  private static ResourceInfo loadInfo(File file) {
    ResourceInfo info = new ResourceInfo();
    try {
      info.setLastModified(file.lastModified());
      info.setContentLength(file.length());
      info.setName(file.getName());
      return info;
    } catch (SecurityException ex) {
      LOGGER.warn("Security exception while loading resource information", ex);
      // Null tells callers the information is unreadable; revalidate treats it as outdated.
      return null;
    }
  }

}
