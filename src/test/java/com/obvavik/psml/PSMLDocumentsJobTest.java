package com.obvavik.psml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 13, PSML documents: a member's draft edit of a fragment of the fixture's document, in the
 * drafts of the document (with its content), the edits of the fragment and the member's drafts;
 * the configs of acme's document types listed past one that is not valid.
 */
class PSMLDocumentsJobTest {

  private static Element draft(String path, Long member) throws Exception {
    HttpResponse<String> res = TestServer.behindLicence(path, "application/xml", member);
    assertEquals(200, res.statusCode(), res.body());
    return (Element) TestServer.xml(res.body()).getElementsByTagName("draft").item(0);
  }

  /** A type whose document config is not well-formed ("broken") is listed with its error, then the others after it. */
  @Test
  void configsPastAnInvalidOne() throws Exception {
    Path psml = TestServer.webapp().resolve("WEB-INF/config/template/acme/psml");
    Files.createDirectories(psml.resolve("broken"));
    Files.writeString(psml.resolve("broken/document-config.xml"), "<document-config>");
    TestDatabase.get().template("acme");
    try {
      HttpResponse<String> res = TestServer.behindLicence("/api/list-configs?group=acme", "application/xml", TestDatabase.get().memberId);
      assertEquals(200, res.statusCode(), res.body());
      NodeList types = TestServer.xml(res.body()).getElementsByTagName("document-type");
      Element broken = (Element) types.item(0), valid = (Element) types.item(1);
      assertEquals("broken", broken.getAttribute("name"));
      assertTrue(broken.getAttribute("error").startsWith("Invalid document config file: "), res.body());
      assertEquals("default", valid.getAttribute("name"));
      assertFalse(valid.hasAttribute("error"), res.body());
      assertEquals(1, valid.getElementsByTagName("document-config").getLength(), res.body());
    } finally {
      TestDatabase.get().template(null);
      FileUtils.deleteQuietly(psml.toFile());
    }
  }

  /** Stores jsmith's draft of fragment 2 of the fixture's document; returns its ID. */
  private static long insertDraft(TestDatabase fixture, String text) throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI uri = DatabaseQuery.getURIById(db, fixture.documentId);
      uri.setLastModified(new Date()); // as a loaded document has (the ETag of list-fragment-edits)
      XLink x = XLink.create(db);
      x.setContentRole("Documentation");
      x.setStatus("Documentation-Draft");
      x.setDate(new Date());
      x.setMember(DatabaseQuery.getMemberById(db, fixture.memberId));
      x.addGroups(DatabaseQuery.getGroupById(db, fixture.projectId));
      Content c = Content.create(db);
      c.setType("application/vnd.obvavik.psml+xml");
      c.setData("<fragment id=\"2\"><para>" + text + "</para></fragment>");
      x.addContents(c);
      x = x.insert(db);
      LocatorRule.addXLinkToLocator(db, x, uri, "2", null, null, null);
      tr.commit();
      return x.getId();
    }
  }

  @Test
  void draftEditOfAFragment() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    Path file = TestServer.webapp().resolve(TestDatabase.DOCUMENT.substring(1));
    Files.createDirectories(file.getParent());
    Files.writeString(file, "<document type=\"default\"><metadata><properties/></metadata><section id=\"content\"><fragment id=\"1\"><para>One</para></fragment>"
        + "<fragment id=\"2\"><para>Two</para></fragment></section></document>");
    long id = insertDraft(fixture, "Draft two");
    Long newer = null;
    try {
      String doc = "group=acme&uri=" + fixture.documentId;
      Element draft = draft("/api/get-draft-edits?contents=all&" + doc, fixture.memberId);
      assertEquals(String.valueOf(id), draft.getAttribute("id"));
      assertEquals("2", draft.getAttribute("fragment"));
      assertTrue(draft.getTextContent().contains("Draft two"), "the content of the draft");
      // Fragment 1 is in the file only; 9 is nowhere
      assertNull(draft("/api/get-draft-edits?fragment=1&" + doc, fixture.memberId));
      assertEquals(404, TestServer.behindLicence("/api/get-draft-edits?fragment=9&" + doc, "application/xml", fixture.memberId).statusCode());
      assertEquals(String.valueOf(id), draft("/api/list-fragment-edits?fragment=2&" + doc, fixture.memberId).getAttribute("id"));
      assertEquals(String.valueOf(id), draft("/api/get-draft-edits-for-member", fixture.memberId).getAttribute("id"));
      // The metadata is the fragment "default"
      assertEquals(200, TestServer.behindLicence("/api/get-fragment?fragment=default&" + doc, "application/xml", fixture.memberId).statusCode());
      // More drafts than the page holds, in JSON: the limit is a field of the object, the array holds the drafts
      newer = insertDraft(fixture, "Draft three");
      HttpResponse<String> json = TestServer.behindLicence("/api/get-draft-edits-for-member?pagesize=1", "application/json", fixture.memberId);
      JsonNode drafts = new ObjectMapper().readTree(json.body()).path("drafts");
      assertTrue(drafts.path("limitreached").asBoolean(), json.body());
      assertEquals(newer.longValue(), drafts.path("drafts").path(0).path("id").asLong(), json.body());
    } finally {
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        XLinkRule.deleteXLink(db, tr, DatabaseQuery.getXLinkById(db, id), null);
        if (newer != null) XLinkRule.deleteXLink(db, tr, DatabaseQuery.getXLinkById(db, newer), null);
        URI uri = DatabaseQuery.getURIById(db, fixture.documentId);
        uri.setLastModified(null);
        LocatorRule.deleteLocator(db, uri, LocatorRule.getLocatorByURIFragment(db, uri, "2"));
        tr.commit();
      }
      Files.delete(file);
    }
  }
}
