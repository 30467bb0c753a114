package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

/**
 * The URI rules on the shared test database: the groups of a document, its content read from the
 * documents folder with its fragments, and its workflows and history.
 */
public class URIRuleTest {

  private static TestDatabase fixture;

  @TempDir
  static Path webapp;

  @BeforeAll
  static void setUp() throws Exception {
    fixture = TestDatabase.get();
    // The web application: its documents are under the site prefix, "/ps"
    Settings.load(SettingsFile.GLOBAL, webapp.toString());
    Path doc = webapp.resolve("ps/acme/doc.psml");
    Files.createDirectories(doc.getParent());
    Files.writeString(doc, "<document><section id=\"s1\"><fragment id=\"intro\"/><properties-fragment id=\"p1\"/></section></document>");
  }

  @Test
  void groupsAndFoldersOfADocument() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI doc = DatabaseQuery.getURIById(db, fixture.documentId);
      Group acme = DatabaseQuery.getGroupById(db, fixture.projectId);
      assertEquals("/ps/acme/*", GroupURIRule.getDefaultGroupURI(acme).getPath());
      assertEquals(acme, URIRule.getDefaultGroupForURI(doc));
      assertEquals(acme, URIRule.getGroupForURI(db, doc.getId()));
      assertTrue(URIRule.belongsToGroup(db, doc.getId(), "acme"));
      assertFalse(URIRule.belongsToGroup(db, doc.getId(), "admin"));
      assertEquals(doc, URIRule.getURIByURL(db, new URL("http://LOCALHOST:8080/ps/acme/doc.psml")));
      assertTrue(URIRule.isPSML(doc));
      assertEquals("default", URIRule.getStyleConfig(doc));
      assertArrayEquals(new String[] {"doc", ".psml"}, URIRule.getFilename(doc));
      // A document is made in a group folder only
      URI created = URIRule.createURIForSchemeHostPortPathType(db, tr, "http", "localhost", 8080, "/ps/acme/new.psml", URIRule.PSML_MEDIATYPE);
      assertNotNull(created);
      assertNull(URIRule.createURIForSchemeHostPortPathType(db, tr, "http", "localhost", 8080, "/ps/other/new.psml", URIRule.PSML_MEDIATYPE));
      assertEquals(URIFetcherStatus.NOT_FOUND, new InternalURIFetcher(created, null).getStatus());
      tr.abort();
    }
  }

  @Test
  void internalFetchAndFragments() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI doc = DatabaseQuery.getURIById(db, fixture.documentId);
      Group acme = DatabaseQuery.getGroupById(db, fixture.projectId);
      try (URIFetcher fetcher = new InternalURIFetcher(doc, null)) {
        assertEquals(URIFetcherStatus.SUCCESS, fetcher.getStatus());
        assertEquals(URIRule.PSML_MEDIATYPE, fetcher.getContentType());
        try (InputStream in = fetcher.getContent()) {
          assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("id=\"intro\""));
        }
      }
      assertTrue(URIRule.hasFragment(doc, acme, "intro", db));
      assertTrue(URIRule.hasFragment(doc, acme, "p1", db));
      assertFalse(URIRule.hasFragment(doc, acme, "Intro", db));
      assertTrue(URIRule.isInvalidFragment(doc, acme, "Intro", db));
      assertFalse(URIRule.isInvalidFragment(doc, acme, "other", db));
      tr.abort();
    }
  }

  @Test
  void workflowsHistoryAndProperties() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI doc = DatabaseQuery.getURIById(db, fixture.documentId);
      Group acme = DatabaseQuery.getGroupById(db, fixture.projectId);
      Member member = DatabaseQuery.getMemberById(db, fixture.memberId);
      Date due = XLinkRule.parseDueDate("2030-01-31");
      XLink first = XLinkRule.createWorkflowXLink(db, doc, member, new Date(), "Draft", "High", null, member, due,
          null, "Start", "text/plain", false, acme, true);
      XLink second = XLinkRule.createWorkflowXLink(db, doc, member, new Date(), "Review", null, null, null, null,
          new String[] {"urgent"}, null, null, false, acme, true);
      tr.commit();
      tr.begin();
      // The second step is a reply in the same thread and keeps what it was not given
      assertTrue(first.getRepliesCol().contains(second));
      assertEquals(second, first.getThreadEnd());
      assertEquals("High", second.getPriority());
      assertEquals(member, second.getAssignedTo());
      assertEquals(due, second.getDueDate());
      assertTrue(XLinkRule.isTask(second));
      assertEquals(List.of(acme), List.copyOf(XLinkRule.getGroups(second)));
      assertEquals(2, URIRule.getWorkflowsForURI(db, doc, acme).size());
      // Deleting the thread deletes its steps
      Long secondId = second.getId();
      XLinkRule.deleteXLink(db, tr, first, null);
      tr.commit();
      tr.begin();
      assertNull(DatabaseQuery.getXLinkById(db, secondId));
      assertTrue(URIRule.getWorkflowsForURI(db, doc, acme).isEmpty());

      // History and properties
      assertNull(URIRule.getURIXLink(doc, null, db));
      URIRule.addURIHistoryXLink(doc, member, doc.getDateCreated(), "creation", null, db);
      URIRule.addURIHistoryXLink(doc, member, db);
      assertEquals("File Creation", URIRule.getURIXLink(doc, null, db).getContentRole());
      assertNotNull(URIRule.getURIXLink(doc, "modification", db));
      URIRule.setURIProperty(doc, db, "ps-counter-report", List.of("3"));
      assertEquals(List.of("3"), URIRule.getURIPropertyValues(doc, db, "ps-counter-report"));
      assertNull(URIRule.getURIPropertyValues(doc, db, "other"));
      tr.abort();
    }
  }

}
