package com.obvavik.db.oauth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;

/**
 * Deletes the expired persistent tokens; scheduled to run periodically.
 */
public final class PersistentTokenPurgeThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(PersistentTokenPurgeThread.class);

  @Override
  public void run() {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        int purged = OAuthQuery.purgeRefreshTokens(db);
        tr.commit();
        LOGGER.info("Purged {} expired persistent tokens", Integer.valueOf(purged));
      } finally {
        // Reached on every path, including after a successful commit; the database is closed by
        // the enclosing try-with-resources only after this.
        tr.abort();
      }
    } catch (DatabaseException | RuntimeException ex) {
      // Thrown out of run, the error would stop the schedule
      LOGGER.error("Unable to purge expired persistent tokens", ex);
    }
  }
}
