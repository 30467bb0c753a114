/*
 * Runs the batch-action API against the shared test database and search index: two labelled
 * documents are made in acme, then labels are added by ID, removed by search, a version is added,
 * and the documents are archived, and an unknown action is tried. Each action is posted, then its
 * background thread is polled until it has ended, and the stored URIs are read again through a new
 * connection to check the effect. The finally block deletes the documents, their xlinks and
 * locators, the archived URIs and the archive folder, whatever the outcome.
 */
package com.obvavik.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Job 12, URIs: a batch action adding a label to two documents of acme, then one removing it from
 * the documents a search finds, then a version added to them and their archive, each run in a
 * background thread; an action that does not exist.
 */
class BatchActionsJobTest {

  private static final String XML = "application/xml";

  @Test
  void labelsAddedToURIsThenRemovedFromSearchResults() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    IndexMaster.initialise(TestServer.webapp().toFile());
    // A random eight-character suffix keeps the labels unique to this run, so the search only
    // finds these documents; substring(6) drops "found_", so found_1a2b3c4d gives batch_1a2b3c4d.
    String found = "found_" + UUID.randomUUID().toString().substring(0, 8), added = "batch_" + found.substring(6);
    List<URI> uris = new ArrayList<>();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group acme = DatabaseQuery.getGroupById(db, fixture.projectId);
      for (int i = 0; i < 2; i++) {
        URI uri = TestDatabase.document(db, TestDatabase.FOLDER + "/" + found + i + ".psml");
        uri.setLabels(found);
        uris.add(uri);
      }
      tr.commit();
      // Each committed document is passed to the changes manager, with acme as its only group.
      for (URI uri : uris) ChangesManager.getInstance().createURI(db, uri, List.of(acme));
      // The two IDs joined by a comma for the ids parameter, e.g. 41,42.
      String ids = uris.get(0).getId() + "," + uris.get(1).getId();
      try {
        // The request shared by the ID-based actions; each use appends its own action parameter.
        String run = "/api/run-batch-action?group=acme&object=uri&ids=" + ids + "&action.labels=" + added;
        Element thread = run(run + "&action=addlabel", fixture.adminId);
        assertEquals("completed", thread.getAttribute("status"));
        // current is 2 once the thread has been through both documents.
        assertEquals("2", ((Element) thread.getElementsByTagName("progress").item(0)).getAttribute("current"));
        // The new label is appended after the existing one, comma-separated.
        assertEquals(List.of(found + "," + added, found + "," + added), labels(uris));

        // The documents the search finds, once indexed (by a queue)
        String filter = "group=acme&filters=pslabel:" + found;
        // Polls up to 100 times, 50 ms apart (about 5 seconds), until the search reports both
        // documents; if it never does, the test goes on and the removal check fails.
        for (int i = 0; i < 100 && !TestServer.behindLicence("/api/search?" + filter, XML, fixture.adminId).body().contains("total=\"2\""); i++) {
          Thread.sleep(50);
        }
        // This action takes no ids: it acts on whatever the label filter finds in acme.
        thread = run("/api/run-batch-action-on-search-results?object=uri&action=removelabel&action.labels=" + added + "&" + filter, fixture.adminId);
        assertEquals("completed", thread.getAttribute("status"));
        // Only the added label is removed; the original stays.
        assertEquals(List.of(found, found), labels(uris));

        // A version added to both, then both archived by a group that never archived one
        thread = run(run + "&action=addversion&action.title=" + added, fixture.adminId);
        assertEquals("completed", thread.getAttribute("status"));
        assertTrue(TestServer.behindLicence("/api/list-group-versions?group=acme", XML, fixture.adminId).body().contains("\"" + added + "\""));
        // The group's folder under ps is created before archiving, as a group that has never
        // archived has none.
        Files.createDirectories(TestServer.webapp().resolve("ps/acme"));
        assertEquals("completed", run(run + "&action=archive", fixture.adminId).getAttribute("status"));
        try (Database check = Database.open()) {
          // Archiving moves each URI under FOLDER/archive, checked through a new connection.
          for (URI uri : uris) assertTrue(DatabaseQuery.getURIById(check, uri.getId()).getPath().startsWith(TestDatabase.FOLDER + "/archive/"));
        }

        // An unknown action is refused at once with 400, where the valid ones were accepted with
        // 202.
        HttpResponse<String> refused = TestServer.postBehindLicence(run + "&action=explode", XML, fixture.adminId);
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("Invalid action parameter 'explode' for object uri"), refused.body());
      } finally {
        // The index is stopped first, then the documents, any URIs left in the archive folder and
        // the archive files on disk are removed.
        IndexMaster.getInstance().destroy();
        delete(uris);
        try (Database folders = Database.open()) {
          delete(DatabaseQuery.getURIsBySchemeHostPortSubpathCol(folders, "http", TestDatabase.HOST, TestDatabase.PORT, TestDatabase.FOLDER + "/archive"));
        }
        FileUtils.deleteQuietly(TestServer.webapp().resolve("ps/acme/archive").toFile());
      }
    }
  }

  /** Deletes the URIs, the events of their history and the versions the actions added. */
  private static void delete(List<URI> uris) throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      for (URI stored : uris) {
        URI uri = DatabaseQuery.getURIById(db, stored.getId());
        // getURIXLink is called again after each deletion; the loop ends when it returns null.
        for (XLink xl; (xl = URIRule.getURIXLink(uri, null, db)) != null; ) XLinkRule.deleteXLink(db, xl);
        // Iterates over a copy, so removing locators does not disturb the iteration.
        for (Locator loc : List.copyOf(uri.getLocatorsCol())) LocatorRule.deleteLocator(db, uri, loc);
        uri.delete(db);
      }
      tr.commit();
    }
  }

  /** @return the batch action's thread once it has ended, read through its progress. */
  private static Element run(String path, Long member) throws Exception {
    HttpResponse<String> res = TestServer.postBehindLicence(path, XML, member);
    // An accepted batch action answers 202, and its body holds the id of the thread running it.
    assertEquals(202, res.statusCode(), res.body());
    String id = ((Element) TestServer.xml(res.body()).getElementsByTagName("thread").item(0)).getAttribute("id");
    Element thread = null;
    // Polls up to 400 times, 50 ms apart (about 20 seconds), until the progress has an ended
    // attribute; on timeout the last progress read is returned and the status checks fail.
    for (int i = 0; i < 400 && (thread == null || !thread.hasAttribute("ended")); i++, Thread.sleep(50)) {
      thread = TestServer.xml(TestServer.behindLicence("/api/get-thread-progress?threadid=" + id, XML, member).body());
    }
    return thread;
  }

  /** @return the labels of the URIs, as stored. */
  private static List<String> labels(List<URI> uris) throws Exception {
    List<String> labels = new ArrayList<>();
    try (Database db = Database.open()) {
      // Read again through a new connection, so the labels are the stored ones, not those of the
      // URI objects held here.
      for (URI uri : uris) labels.add(DatabaseQuery.getURIById(db, uri.getId()).getLabels());
    }
    return labels;
  }
}
