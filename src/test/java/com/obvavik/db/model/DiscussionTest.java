package com.obvavik.db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;

/**
 * A comment thread on the fixture's document: what a discussion shows to members, moderators and
 * the author of a draft; the document's folder and locators; the thread deleted with its contents.
 */
public class DiscussionTest {

  private static TestDatabase fixture;

  @BeforeAll
  static void setUp() throws Exception {
    fixture = TestDatabase.get();
  }

  @Test
  void thread() throws Exception {
    Long rootId;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI doc = DatabaseQuery.getURIById(db, fixture.documentId);
      Member member = DatabaseQuery.getMemberById(db, fixture.memberId);
      Group project = DatabaseQuery.getGroupById(db, fixture.projectId);
      assertEquals(Set.of(project), Set.copyOf(doc.getGroupURIsCol().iterator().next().getGroupsCol()));
      Locator loc = doc.getLocators(Predicates.predicateLocatorFragment(db, "default")).next();

      XLink root = fixture.comment(db, "Topic", 1);
      LocatorForXLink lfx = LocatorForXLink.create(db);
      lfx.setXLink(root);
      loc.addXLinksForLocator(lfx);
      root.addLocatorsForXLink(lfx);
      root.addReplies(root);
      XLink reply = fixture.comment(db, "Reply", 2);
      XLink pending = fixture.comment(db, "Pending", 3);
      pending.setAccepted(false);
      XLink archived = fixture.comment(db, "Old", 4);
      archived.setArchived(true);
      XLink draft = fixture.comment(db, "Draft", 5);
      draft.setStatus("Draft");
      for (XLink x : List.of(reply, pending, archived, draft)) root.addReplies(x);
      root.setThreadEnd(reply);
      tr.commit();
      rootId = root.getId();
    }
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      XLink root = DatabaseQuery.getXLinkById(db, rootId);
      Member member = DatabaseQuery.getMemberById(db, fixture.memberId);
      Discussion d = new Discussion(root, List.of("acme"));
      d.loadAllComments(db, 100);
      assertEquals(List.of("Topic", "Reply"), titles(d));
      d.loadAllComments(db, 1);
      assertEquals(List.of("Reply"), titles(d));
      d.loadFirstComment(db);
      assertEquals(List.of("Topic"), titles(d));
      d.loadLastComment(db, true);
      assertEquals(List.of("Reply"), titles(d));
      d.loadArchiveComments(db, 100);
      assertEquals(List.of("Old"), titles(d));
      d.setForModeration(true);
      d.loadAllComments(db, 100);
      assertEquals(List.of("Topic", "Reply", "Pending"), titles(d));
      d.loadUri(db, null);
      assertEquals(fixture.documentId, d.getURI().getId());
      d.loadDraftComment(db, member);
      assertEquals("Draft", d.getDraftComment().getContentTitle());

      Discussion other = new Discussion(root, List.of("admin"));
      other.loadAllComments(db, 100);
      assertTrue(other.getComments().isEmpty());

      // Deleting the thread leaves no contents, replies or locator links
      for (LocatorForXLink lfx : List.copyOf(root.getLocatorsForXLinkCol())) {
        root.removeLocatorsForXLink(lfx);
        lfx.getLocator().removeXLinksForLocator(lfx);
        lfx.delete(db);
      }
      for (XLink x : List.copyOf(root.getRepliesCol())) {
        root.removeReplies(x);
        if (x != root) x.delete(db);
      }
      root.delete(db);
      tr.commit();
      assertNull(DatabaseQuery.getXLinkById(db, rootId));
    }
    try (Connection con = fixture.connect(); Statement s = con.createStatement()) {
      for (String table : List.of("XLINK", "CONTENT", "XLINK_FOR_XLINK", "XLINK_FOR_GROUP", "LOCATOR_FOR_XLINK")) {
        try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
          rs.next();
          assertEquals(0, rs.getInt(1), table);
        }
      }
    }
  }

  private static List<String> titles(Discussion d) {
    return d.getComments().stream().map(XLink::getContentTitle).toList();
  }
}
