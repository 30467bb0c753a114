package com.obvavik.uri;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lock on the saving of edits to one URI, so that two edits of the same document are not saved
 * at the same time.
 */
public final class URIEditLock {

  /** The IDs of the URIs whose edits are being saved. */
  private static final Set<Long> LOCKED = ConcurrentHashMap.newKeySet();

  private final Long uriid;

  private URIEditLock(Long uriid) {
    this.uriid = uriid;
  }

  /**
   * @param uriid The ID of the URI to edit
   * @return A lock for that URI (not taken yet)
   */
  public static URIEditLock newInstance(Long uriid) {
    return new URIEditLock(uriid);
  }

  /**
   * Takes the lock without waiting.
   *
   * @return true if taken, false if another edit of the URI holds it
   */
  public boolean lock() {
    // Adding to the concurrent set is atomic, so only one caller per URI ID gets true until it is
    // released.
    return LOCKED.add(this.uriid);
  }

  /**
   * Releases the lock.
   */
  public void unlock() {
    // Release goes by ID, so any instance for the same URI frees it.
    LOCKED.remove(this.uriid);
  }

}
