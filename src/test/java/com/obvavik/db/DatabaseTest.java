package com.obvavik.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;

/**
 * Database and transactions: an abort leaves nothing, pages of a query in order, no opening while
 * disabled.
 */
public class DatabaseTest {

  private static TestDatabase fixture;

  @BeforeAll
  static void setUp() throws Exception {
    fixture = TestDatabase.get();
  }

  @Test
  void abortLeavesNothing() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group g = Group.create(db);
      g.setName("acme-rolledback");
      g.insert(db);
      assertNotNull(DatabaseQuery.getGroupByName(db, "acme-rolledback"));
      tr.abort();
      assertNull(DatabaseQuery.getGroupByName(db, "acme-rolledback"));
    }
    // Nothing of it is in the database
    try (Connection con = fixture.connect(); PreparedStatement s = con.prepareStatement("SELECT COUNT(*) FROM USERGROUP WHERE Name = ?")) {
      s.setString(1, "acme-rolledback");
      try (ResultSet rs = s.executeQuery()) {
        rs.next();
        assertEquals(0, rs.getInt(1));
      }
    }
  }

  @Test
  void pagingAndOrdering() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      for (String name : new String[] {"c.example.org", "a.example.org", "b.example.org"}) {
        Host h = Host.create(db);
        h.setName(name);
        h.setExternal(Boolean.TRUE);
        h.insert(db);
      }
      tr.commitAndStart();
      List<String> all = DatabaseQuery.getAllHostsAlpha(db, true, 1, -1, false).stream().map(Host::getName).toList();
      assertTrue(all.containsAll(List.of("a.example.org", "b.example.org", "c.example.org")));
      assertEquals(all.stream().sorted().toList(), all);
      // a page, with one more when asked
      assertEquals(all.subList(0, 3), DatabaseQuery.getAllHostsAlpha(db, true, 1, 2, true).stream().map(Host::getName).toList());
      assertEquals(all.subList(2, Math.min(4, all.size())), DatabaseQuery.getAllHostsAlpha(db, true, 2, 2, false).stream().map(Host::getName).toList());
      assertEquals(List.of(TestDatabase.HOST), DatabaseQuery.getAllHostsAlpha(db, false, 1, -1, false).stream().map(Host::getName).toList());
      tr.abort();
    }
  }

  @Test
  void openFailsWhileDisabled() throws Exception {
    Database.disable("Initializing");
    try {
      assertThrows(OpenDatabaseException.class, Database::open);
    } finally {
      Database.enable();
    }
    // Enabled again: it opens
    try (Database db = Database.open()) {
      assertEquals("jsmith", DatabaseQuery.getMemberById(db, fixture.memberId).getUsername());
    }
  }
}
