package com.obvavik.xref;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Job 15, cross-references: an xref from fragment 3 of another document of the project to the
 * fixture's document, listed among the reverse xrefs of the fixture's document.
 */
class XRefsJobTest {

  private static Element list(TestDatabase fixture) throws Exception {
    HttpResponse<String> res = TestServer.behindLicence("/api/list-uri-reverse-xrefs?uri=" + fixture.documentId, "application/xml", fixture.memberId);
    assertEquals(200, res.statusCode(), res.body());
    return TestServer.xml(res.body());
  }

  @Test
  void reverseXRefOfTheDocument() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    // None yet (the server starts first: it reopens the database)
    assertEquals("0", list(fixture).getAttribute("count-all-groups"));
    long source, xref;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI doc = DatabaseQuery.getURIById(db, fixture.documentId);
      URI other = document(db, "xref-job.psml");
      XLink x = XLink.create(db);
      x.setContentRole("XRef");
      x.setType("xref");
      x.addGroups(DatabaseQuery.getGroupById(db, fixture.projectId));
      Content atts = Content.create(db);
      atts.setType("application/x-www-form-urlencoded");
      atts.setData("display=document&type=none&reversetitle=Back+to+it");
      x.addContents(atts);
      x = x.insert(db);
      LocatorRule.addXLinkToLocator(db, x, other, "3", null, "xref-source", null);
      LocatorRule.addXLinkToLocator(db, x, doc, "default", null, "xref-target", null);
      tr.commit();
      source = other.getId();
      xref = x.getId();
    }
    try {
      Element list = list(fixture), reverse = (Element) list.getElementsByTagName("reversexref").item(0);
      assertEquals("1", list.getAttribute("count-all-groups"));
      assertEquals(String.valueOf(xref), reverse.getAttribute("id"));
      assertEquals("Back to it", reverse.getAttribute("title"));
      assertEquals("3", reverse.getAttribute("frag"));
      assertEquals(String.valueOf(source), reverse.getAttribute("uriid"));
      assertEquals(TestDatabase.FOLDER + "/xref-job.psml", reverse.getAttribute("href"));
    } finally {
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        XLinkRule.deleteXLink(db, tr, DatabaseQuery.getXLinkById(db, xref), null);
        URI other = DatabaseQuery.getURIById(db, source);
        for (Locator loc : List.copyOf(other.getLocatorsCol())) LocatorRule.deleteLocator(db, other, loc);
        other.delete(db);
        tr.commit();
      }
    }
  }

  @Test
  void xrefsResolvedAgain() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    Path file = TestServer.webapp().resolve(TestDatabase.FOLDER.substring(1) + "/xref-source.psml");
    Files.createDirectories(file.getParent());
    long before = count(fixture), source;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      source = document(db, "xref-source.psml").getId();
      tr.commit();
    }
    try {
      // Without a thread: the number of documents of the project, one more
      assertEquals(before + 1, count(fixture));
      // Resolved twice: the same xref; pointed elsewhere: none to the document
      Files.writeString(file, xref(fixture.documentId));
      resolve(fixture);
      String id = ((Element) list(fixture).getElementsByTagName("reversexref").item(0)).getAttribute("id");
      resolve(fixture);
      Element list = list(fixture);
      assertEquals("1", list.getAttribute("count-all-groups"));
      assertEquals(id, ((Element) list.getElementsByTagName("reversexref").item(0)).getAttribute("id"));
      Files.writeString(file, xref(source));
      resolve(fixture);
      assertEquals("0", list(fixture).getAttribute("count-all-groups"));
    } finally {
      Files.deleteIfExists(file);
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        URI other = DatabaseQuery.getURIById(db, source);
        for (XLink x : DatabaseQuery.getXRefsForwardURIGroupFragment(db, other, DatabaseQuery.getGroupById(db, fixture.projectId), null)) {
          XLinkRule.deleteXLink(db, x);
        }
        for (Locator loc : List.copyOf(other.getLocatorsCol())) LocatorRule.deleteLocator(db, other, loc);
        other.delete(db);
        tr.commit();
      }
    }
  }

  /** A new PSML document in the project's folder, beside the fixture's. */
  private static URI document(Database db, String name) throws Exception {
    return TestDatabase.document(db, TestDatabase.FOLDER + "/" + name);
  }

  private static String xref(long target) {
    return "<document type=\"default\"><section id=\"content\"><fragment id=\"1\"><para><xref frag=\"default\" uriid=\""
        + target + "\" display=\"document\" type=\"none\">It</xref></para></fragment></section></document>";
  }

  /** @return The number of documents whose xrefs the project's resolution would go through. */
  private static long count(TestDatabase fixture) throws Exception {
    HttpResponse<String> res = TestServer.postBehindLicence("/api/resolve-xrefs?group=acme&start-thread=false", "application/xml", fixture.adminId);
    assertEquals(200, res.statusCode(), res.body());
    return Long.parseLong(TestServer.xml(res.body()).getTextContent());
  }

  /** Resolves the xrefs of the project, waiting for the thread. */
  private static void resolve(TestDatabase fixture) throws Exception {
    HttpResponse<String> res = TestServer.postBehindLicence("/api/resolve-xrefs?group=acme", "application/xml", fixture.adminId);
    assertEquals(202, res.statusCode(), res.body());
    ProcessThread thread = ProcessManager.getInstance().getThread(((Element) TestServer.xml(res.body())
        .getElementsByTagName("thread").item(0)).getAttribute("id"));
    for (int i = 0; i < 600 && !thread.isFinished(); i++) Thread.sleep(50);
  }
}
