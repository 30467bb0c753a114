package com.obvavik.psml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.rule.LocatorRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 16, PSML diff: which edit and member each part of a fragment comes from, after edits by two
 * members (the content from the file kept as the original edit); a transformation of the fragment, previewed (as is and as a diff) then saved.
 */
class FragmentTrackingJobTest {

  private static TestDatabase fixture;

  private static Path file;

  private static Path script;

  private static String doc;

  @BeforeAll
  static void twoEdits() throws Exception {
    fixture = TestDatabase.get();
    doc = "group=acme&uri=" + fixture.documentId + "&fragment=7";
    file = TestServer.webapp().resolve(TestDatabase.DOCUMENT.substring(1));
    Files.createDirectories(file.getParent());
    Files.writeString(file, "<document type=\"default\"><section id=\"content\"><fragment id=\"7\"><para>Hello</para></fragment></section></document>");
    script = TestServer.webapp().resolve("WEB-INF/template/default/quickfix/goodbye.xsl");
    Files.createDirectories(script.getParent());
    Files.writeString(script, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>"
        + "<xsl:template match=\"para[.='Bye']\"><para>Goodbye</para></xsl:template></xsl:stylesheet>");
    edit(fixture.adminId, "<fragment id=\"7\"><para>Hello world</para></fragment>");
    edit(fixture.memberId, "<fragment id=\"7\">\n  <para>Hello brave world</para>\n  <para>Bye</para>\n</fragment>");
  }

  private static void edit(Long member, String content) throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI uri = DatabaseQuery.getURIById(db, fixture.documentId);
      uri.setLastModified(new Date()); // the ETag of list-fragment-edits
      Group group = DatabaseQuery.getGroupById(db, fixture.projectId);
      FragmentEditor editor = new FragmentEditor(uri, "7", DatabaseQuery.getMemberById(db, member), group);
      editor.edit(db, content, "application/vnd.obvavik.psml+xml", null, null, true);
      assertEquals(FragmentEditor.Status.OK, editor.getStatus(), editor.getErrors().toString());
      tr.commit();
    }
  }

  @AfterAll
  static void cleanUp() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI uri = DatabaseQuery.getURIById(db, fixture.documentId);
      LocatorRule.deleteLocator(db, uri, LocatorRule.getLocatorByURIFragment(db, uri, "7"));
      tr.commit();
    }
    Files.delete(file);
    Files.delete(script);
  }

  /** @return The author of each piece of the fragment's text, e.g. "Hello=admin Test;". */
  private static String authors(Element tracked) {
    StringBuilder authors = new StringBuilder();
    NodeList texts = tracked.getElementsByTagName("tracked");
    for (int i = 0; i < texts.getLength(); i++) {
      Element text = (Element) texts.item(i);
      authors.append(text.getTextContent().strip()).append('=').append(text.getAttribute("author")).append(';');
    }
    return authors.toString();
  }

  @Test
  void trackFragmentContent() throws Exception {
    HttpResponse<String> res = TestServer.behindLicence("/api/track-fragment-content?" + doc, "application/xml", fixture.memberId);
    assertEquals(200, res.statusCode(), res.body());
    Element result = TestServer.xml(res.body());
    String authors = authors((Element) result.getElementsByTagName("result").item(0));
    // The transformation (by jsmith) may have changed the last paragraph already
    // "Hello" was in the file: the original's, by nobody
    assertTrue(authors.startsWith("Hello=;=admin Test;brave=jsmith Test;world=admin Test;"), authors);
    assertTrue(result.getElementsByTagName("edit").getLength() >= 3, res.body());
    String edits = TestServer.behindLicence("/api/list-fragment-edits?" + doc, "application/xml", fixture.memberId).body();
    assertEquals("true", ((Element) TestServer.xml(edits).getElementsByTagName("edit").item(0)).getAttribute("original"), edits);
  }

  @Test
  void missingFragmentEditsOrTransformation() throws Exception {
    String track = "/api/track-fragment-content?" + doc;
    assertEquals(404, TestServer.behindLicence(track + "9", "application/xml", fixture.memberId).statusCode());
    assertEquals(400, TestServer.behindLicence(track + "&start-editid=5&end-editid=2", "application/xml", fixture.memberId).statusCode());
    String transform = "/api/transform-fragment?preview=true&transformation=";
    assertEquals(404, TestServer.postBehindLicence(transform + "none&" + doc, "application/xml", fixture.memberId).statusCode());
  }

  @Test
  void transformFragment() throws Exception {
    String transform = "/api/transform-fragment?transformation=goodbye&" + doc;
    HttpResponse<String> preview = TestServer.postBehindLicence(transform + "&preview=true", "application/xml", fixture.memberId);
    assertEquals(200, preview.statusCode(), preview.body());
    assertEquals("Hello brave world Goodbye", TestServer.xml(preview.body()).getTextContent().strip().replaceAll("\\s+", " "));
    HttpResponse<String> diff = TestServer.postBehindLicence(transform + "&diffx=true", "application/xml", fixture.memberId);
    assertEquals(200, diff.statusCode(), diff.body());
    Element changes = TestServer.xml(diff.body());
    assertEquals("Bye", changes.getElementsByTagName("del").item(0).getTextContent(), diff.body());
    assertEquals("Goodbye", changes.getElementsByTagName("ins").item(0).getTextContent(), diff.body());
    HttpResponse<String> saved = TestServer.postBehindLicence(transform, "application/xml", fixture.memberId);
    assertEquals(200, saved.statusCode(), saved.body());
    assertTrue(saved.body().contains("<para>Goodbye</para>"), saved.body());
  }
}
