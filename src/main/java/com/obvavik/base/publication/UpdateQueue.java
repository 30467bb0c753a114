package com.obvavik.base.publication;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesListener;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The documents whose publications are to be brought up to date, in the order they changed, each
 * once: filled by the changes to documents reported to the changes manager and by
 * {@link Publications#updateURI(Long)}, emptied by the {@link UpdateThread}.
 */
public final class UpdateQueue implements ChangesListener {

  private static final UpdateQueue SINGLETON = new UpdateQueue();

  /** The ids of the documents queued. */
  private final Set<Long> uris = new LinkedHashSet<>();

  private UpdateQueue() {
  }

  /**
   * @return The queue.
   */
  public static UpdateQueue singleton() {
    return SINGLETON;
  }

  /**
   * @param uriid The id of a document that changed (queued once until taken).
   */
  public synchronized void add(Long uriid) {
    // LinkedHashSet.add returns false for an id already queued, so the id keeps its first place
    // and waiting threads are woken only for a new one. A null id is dropped.
    if (uriid != null && this.uris.add(uriid)) notifyAll();
  }

  /**
   * Takes all the documents queued, waiting for one if there is none.
   *
   * @param timeout The longest wait in milliseconds.
   * @return The ids of the documents, in order (none if the wait ended first).
   *
   * @throws InterruptedException If the thread is interrupted while waiting.
   */
  synchronized List<Long> take(long timeout) throws InterruptedException {
    // A single wait, not a loop: after a timeout or an early wake-up the set may still be empty,
    // and an empty list is returned.
    if (this.uris.isEmpty()) wait(timeout);
    // The ids are copied before the clear, so later adds never reach the list returned.
    List<Long> taken = new ArrayList<>(this.uris);
    this.uris.clear();
    return taken;
  }

  @Override
  public void modifyURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {
    add(uri.getId());
  }

  @Override
  public void archiveURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {
    add(uri.getId());
  }

  @Override
  public void deleteDocument(Database db, ChangesBatch batch, Long uriid, String docid, String path, Collection<Group> groups) {
    add(uriid);
  }

}
