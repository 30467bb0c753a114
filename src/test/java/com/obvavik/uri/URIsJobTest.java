package com.obvavik.uri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import com.obvavik.service.TestServer;

/**
 * Job 12, URIs and URLs: an external URL, stored with its host, read back by its id, by its URL
 * and in the list of its host; the schemas of a project; a move to a name taken.
 */
class URIsJobTest {

  private static Element get(String path, Long member) throws Exception {
    HttpResponse<String> res = TestServer.behindLicence(path, "application/xml", member);
    assertEquals(200, res.statusCode(), res.body());
    return TestServer.xml(res.body());
  }

  @Test
  void externalURIReadBack() throws Exception {
    Long jsmith = TestDatabase.get().memberId;
    // None on the host yet (the server starts before the database is opened here: it reopens it)
    String forHost = "/api/get-external-uris-for-host?host=www.example.com";
    assertEquals(0, get(forHost, jsmith).getElementsByTagName("externaluri").getLength());
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI uri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, tr, new URL("https://www.example.com/docs/page.html"),
          null, null, "A page", "Example page", "text/html", true);
      tr.commit();
      String id = uri.getId().toString();
      Element byId = get("/api/get-external-uri?uri=" + id, jsmith);
      assertEquals("www.example.com", byId.getAttribute("host"));
      assertEquals("/docs/page.html", byId.getAttribute("path"));
      assertEquals("Example page", byId.getAttribute("title"));
      assertEquals("true", byId.getAttribute("external"));
      assertEquals(id, get("/api/get-external-uri-with-url?url=https://WWW.example.com/docs/page.html", jsmith).getAttribute("id"));
      Element listed = (Element) get(forHost, jsmith).getElementsByTagName("externaluri").item(0);
      assertEquals(id, listed.getAttribute("id"));
      // Not an external URL: the fixture's document
      assertEquals(403, TestServer.behindLicence("/api/get-external-uri?uri=" + TestDatabase.get().documentId,
          "application/xml", jsmith).statusCode());
      tr.begin();
      Host host = uri.getHost();
      uri.delete(db);
      host.delete(db);
      tr.commit();
    }
  }

  @Test
  void moveAndSchemasOfTheProject() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    // The schemas of the project, without a document: one for the references documents
    Path schema = TestServer.webapp().resolve("WEB-INF/template/default/psml/references/check.sch");
    Files.createDirectories(schema.getParent());
    Files.writeString(schema, "<schema xmlns=\"http://purl.oclc.org/dsdl/schematron\"/>");
    try {
      Element found = (Element) get("/api/available-schemas?group=acme", fixture.memberId).getElementsByTagName("schema").item(0);
      assertEquals("check.sch", found.getAttribute("name"));
      assertEquals("psml", found.getAttribute("extension"));
      assertEquals("references", found.getAttribute("documenttype"));
    } finally {
      Files.delete(schema);
    }
    // A move to a name taken says why it failed
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI taken = new URI();
      taken.setScheme("http");
      taken.setHost(DatabaseQuery.getHostByName(db, TestDatabase.HOST));
      taken.setPort(TestDatabase.PORT);
      taken.setPath(TestDatabase.FOLDER + "/taken.psml");
      taken.setDateCreated(new Date());
      taken = taken.insert(db);
      tr.commit();
      HttpResponse<String> res = TestServer.postBehindLicence("/api/move-uri?group=acme&name=taken.psml&uri=" + fixture.documentId,
          "application/xml", fixture.adminId);
      assertEquals(400, res.statusCode(), res.body());
      assertTrue(res.body().contains("already exists at taken.psml"), res.body());
      tr.begin();
      taken.delete(db);
      tr.commit();
    }
  }
}
