package com.obvavik.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;

/**
 * Database and transactions: objects inserted, read back by their queries, updated and deleted.
 */
public class DatabaseTest {

  private static TestDatabase fixture;

  @BeforeAll
  static void setUp() throws Exception {
    fixture = TestDatabase.get();
  }

  @Test
  void insertReadUpdateDelete() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member m = Member.create(db);
      m.setUsername("crud");
      m.setEmail("Crud@Example.org");
      m = m.insert(db);
      tr.commit();
      Long id = m.getId();
      assertNotNull(id);

      tr.begin();
      assertEquals(id, DatabaseQuery.getMemberByUsername(db, "crud").getId());
      assertEquals(id, DatabaseQuery.getMemberByEmail(db, "crud@example.org").getId());
      DatabaseQuery.getMemberById(db, id).setSurname("Changed");
      tr.commit();
    }
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member m = DatabaseQuery.getMemberByUsername(db, "crud");
      assertEquals("Changed", m.getSurname());
      m.delete(db);
      tr.commit();
      assertNull(DatabaseQuery.getMemberByUsername(db, "crud"));
    }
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
      // aborting again, or after a commit, does nothing
      tr.abort();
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
    try (Database db = Database.open()) {
      assertTrue(new Date().getTime() > 0 && db.getPersistenceManager() != null);
    }
  }
}
