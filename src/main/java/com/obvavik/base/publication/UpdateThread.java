package com.obvavik.base.publication;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.util.List;

import org.obvavik.psml.toc.XRefLoopException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings up to date the publications of the documents in the {@link UpdateQueue}, until interrupted:
 * the cached TOCs holding a document are dropped, and the publications the document is the root
 * of or in are remade ({@link PublicationManager}), each in its own transaction.
 */
public final class UpdateThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateThread.class);

  /** How long to wait for changes before waiting again, in milliseconds. */
  private static final long WAIT = 60000L;

  @Override
  public void run() {
    LOGGER.info("Publication update thread started");
    while (!Thread.currentThread().isInterrupted()) {
      try {
        List<Long> uris = UpdateQueue.singleton().take(WAIT);
        // An empty list means the wait timed out, so no database is opened.
        if (!uris.isEmpty()) update(uris);
      } catch (InterruptedException ex) {
        // Catching InterruptedException clears the thread's interrupt flag; setting it again is
        // what makes the loop condition end the thread.
        Thread.currentThread().interrupt();
      }
    }
    LOGGER.info("Publication update thread stopped");
  }

  /**
   * @param uris The ids of the documents that changed.
   */
  static void update(List<Long> uris) {
    PublicationManager manager = PublicationManager.singleton();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      for (Long uriid : uris) {
        // The cached TOCs are cleared before the lookup, so they are dropped even for a document
        // that no longer exists.
        manager.clearCachedTOCs(uriid);
        URI uri = DatabaseQuery.getURIById(db, uriid);
        // A deleted document has no publications to refresh.
        if (uri == null) continue;
        for (Publication pub : DatabaseQuery.getPublicationsByURIGroups(db, uri, null)) {
          tr.begin();
          try {
            manager.refresh(db, pub);
            tr.commit();
          } catch (XRefLoopException ex) {
            LOGGER.warn("Publication {} not updated: {}", pub.getId(), ex.getMessage());
          } finally {
            // Runs whether the refresh committed or threw, so each publication's transaction is
            // ended before the next begin.
            tr.abort();
          }
        }
      }
    } catch (DatabaseException ex) {
      // A database failure ends the whole batch, and the ids taken are only logged, not queued
      // again.
      LOGGER.error("Failed to update publications of documents {}", uris, ex);
    }
  }

}
