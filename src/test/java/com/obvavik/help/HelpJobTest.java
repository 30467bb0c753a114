package com.obvavik.help;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 20, search and help: a help file of the web application read by anybody, and the paths
 * refused; documents of a project indexed as they are created, then found by their label.
 */
class HelpJobTest {

  @Test
  void helpFileReadBack() throws Exception {
    String name = "job-test-" + UUID.randomUUID();
    Path help = TestServer.webapp().resolve("weborganic/help/" + name + ".psml");
    Files.createDirectories(help.getParent());
    Files.writeString(help, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<document level=\"portable\"><section id=\"title\"><fragment id=\"1\"><para>Über die Hilfe</para></fragment></section></document>");
    try {
      HttpResponse<String> res = TestServer.behindLicence("/api/get-help-content?path=" + name, "application/xml", null);
      assertEquals(200, res.statusCode(), res.body());
      Element file = TestServer.xml(res.body());
      assertEquals("help-file", file.getTagName());
      assertEquals(name, file.getAttribute("path"));
      Element doc = (Element) file.getElementsByTagName("document").item(0);
      assertEquals("portable", doc.getAttribute("level"));
      assertEquals("Über die Hilfe", doc.getTextContent());
      assertEquals(404, TestServer.behindLicence("/api/get-help-content?path=" + name + "-missing", "application/xml", null).statusCode());
      assertEquals(400, TestServer.behindLicence("/api/get-help-content?path=../help/" + name, "application/xml", null).statusCode());
    } finally {
      Files.delete(help);
    }
    // The article shipped with the web application
    HttpResponse<String> res = TestServer.behindLicence("/api/get-help-content?path=getting-started", "application/xml", null);
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("Getting started", TestServer.xml(res.body()).getElementsByTagName("displaytitle").item(0).getTextContent());
  }

  @Test
  void labelledDocumentsFound() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    IndexMaster.initialise(TestServer.webapp().toFile());
    String label = "found_" + UUID.randomUUID().toString().substring(0, 8);
    List<URI> uris = new ArrayList<>();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group acme = DatabaseQuery.getGroupById(db, fixture.projectId);
      for (String labels : List.of(label, "other," + label, "other")) {
        URI uri = TestDatabase.document(db, TestDatabase.FOLDER + "/" + label + uris.size() + ".psml");
        uri.setLabels(labels);
        uris.add(uri);
      }
      tr.commit();
      for (URI uri : uris) ChangesManager.getInstance().createURI(db, uri, List.of(acme));
      try {
        // The changes are indexed by a queue
        Set<String> found = new TreeSet<>();
        for (int i = 0; i < 100 && found.size() < 2; i++, Thread.sleep(50)) {
          HttpResponse<String> res = TestServer.behindLicence("/api/get-labelled-documents?group=acme&label=" + label, "application/xml", fixture.memberId);
          assertEquals(200, res.statusCode(), res.body());
          found.clear();
          NodeList fields = TestServer.xml(res.body()).getElementsByTagName("field");
          for (int f = 0; f < fields.getLength(); f++) {
            Element field = (Element) fields.item(f);
            if (field.getAttribute("name").equals("psid")) found.add(field.getTextContent());
          }
        }
        assertEquals(new TreeSet<>(List.of(uris.get(0).getId().toString(), uris.get(1).getId().toString())), found);
        assertEquals(401, TestServer.behindLicence("/api/get-labelled-documents?group=acme&label=" + label, "application/xml", null).statusCode());
      } finally {
        IndexMaster.getInstance().destroy();
        tr.begin();
        for (URI uri : uris) uri.delete(db);
        tr.commit();
      }
    }
  }
}
