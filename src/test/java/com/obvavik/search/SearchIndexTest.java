package com.obvavik.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.utils.IndexingThreadBase.INDEXTYPE;
import com.obvavik.service.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.flint.lucene.query.PredicateSearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;

/**
 * The search index: documents reported as created are indexed in their group's index and found by
 * the words of their content; archived, they leave it; a group indexed again holds its documents.
 */
class SearchIndexTest {

  @BeforeAll
  static void start() throws Exception {
    IndexMaster.initialise(TestServer.webapp().toFile());
  }

  @AfterAll
  static void stop() {
    IndexMaster.getInstance().destroy();
  }

  /** Searches until the index holds the total expected (the changes are indexed by a queue). */
  private static SearchResults search(Database db, Group group, String predicate, int total, int size, int page)
      throws Exception {
    for (int i = 0; ; i++) {
      SearchResults results = IndexMaster.getInstance().search(db, group, new PredicateSearchQuery(predicate), size, page);
      if (results.getTotalNbOfResults() == total || i == 200) return results;
      results.terminate();
      Thread.sleep(50);
    }
  }

  /** The number of results once the index holds the total expected. */
  private static int total(Database db, Group group, String predicate, int total) throws Exception {
    SearchResults results = search(db, group, predicate, total, 10, 1);
    results.terminate();
    return results.getTotalNbOfResults();
  }

  private static String id(SearchResults results, int i) throws Exception {
    return results.getDocument(results.getScoreDoc()[i].doc).get("psid");
  }

  @Test
  void documentsIndexedSearchedAndRemoved() throws Exception {
    String label = "search_" + UUID.randomUUID().toString().substring(0, 8);
    TestDatabase fixture = TestDatabase.get();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group acme = DatabaseQuery.getGroupById(db, fixture.projectId);
      List<URI> uris = new ArrayList<>();
      for (int i = 0; i < 3; i++) {
        URI uri = TestDatabase.document(db, TestDatabase.FOLDER + "/" + label + i + ".psml");
        uri.setLabels(label);
        uris.add(uri);
      }
      tr.commit();
      Path file = Path.of(URIRule.getRealPath(uris.get(0).getPath()));
      Files.createDirectories(file.getParent());
      Files.writeString(file, "<document><section id=\"a\"><fragment id=\"1\"><para>The quick zebra</para></fragment></section></document>");
      try {
        for (URI uri : uris) ChangesManager.getInstance().createURI(db, uri, List.of(acme));

        // Found by the words of its content
        SearchResults words = search(db, acme, "+zebra +pslabel:" + label, 1, 10, 1);
        assertEquals(uris.get(0).getId().toString(), id(words, 0));
        words.terminate();

        // Archived: no longer found
        tr.begin();
        uris.get(1).setArchived(Boolean.TRUE);
        tr.commit();
        ChangesManager.getInstance().archiveURI(db, uris.get(1), List.of(acme));
        assertEquals(2, total(db, acme, "pslabel:" + label, 2));

        // The group indexed again: its documents, not the archived one
        GroupIndexingThread thread = GroupIndexingThread.newInstance(null, "Indexing for test", acme);
        thread.addTypeToindex(INDEXTYPE.DOCUMENT);
        ProcessManager.getInstance().prepareForStart(thread, false);
        thread.run();
        assertNull(thread.getFailMessage());
        assertEquals(2, total(db, acme, "pslabel:" + label, 2));
        assertEquals(1, total(db, acme, "+psid:" + fixture.documentId, 1));
      } finally {
        Files.delete(file);
        tr.begin();
        for (URI uri : uris) uri.delete(db);
        tr.commit();
      }
    }
  }

}
