package com.obvavik.base.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.cache.CacheProvider;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.model.Group;
import com.obvavik.service.TestServer;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * When the comments of a group were last modified, as comment changes record it.
 */
class GroupStateManagerTest {

  @Test
  void latestModificationKeptAcrossRestart() throws Exception {
    TestServer.webapp();
    // Set up as the start does: an earlier test may have stopped the caches of the server's start
    GroupStateManager.init();
    Group acme;
    try (Database db = Database.open()) {
      acme = DatabaseQuery.getGroupById(db, TestDatabase.get().projectId);
    }
    Date first = new Date(1_700_000_000_000L);
    Date later = new Date(first.getTime() + 60_000);
    GroupStateManager.singleton().setCommentsModified(acme, later);
    // A change that started earlier but finished later does not move the time back
    GroupStateManager.singleton().setCommentsModified(acme, first);
    assertEquals(later, GroupStateManager.singleton().getCommentsModified(acme));
    Date latest = new Date(later.getTime() + 60_000);
    GroupStateManager.singleton().setCommentsModified(acme, latest);
    assertEquals(latest, GroupStateManager.singleton().getCommentsModified(acme));
    // Kept through a stop and start
    CacheProvider.shutdown();
    GroupStateManager.init();
    assertEquals(latest, GroupStateManager.singleton().getCommentsModified(acme));
  }

}
