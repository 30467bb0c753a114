package com.obvavik.developer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Job 17, metadata processing: the metadata of the "report" documents of a group of acme filled
 * from acme's document template of that type (the properties they lack), followed through the
 * thread's progress; a broken template (not well-formed, or with a placeholder not closed) stops
 * the job.
 */
class ProcessMetadataJobTest {

  private static final String XML = "application/xml";

  private static Path webapp;

  private static URI report;

  /** The group acme-meta, its folder and a "report" document in it, with metadata. */
  @BeforeAll
  static void group() throws Exception {
    webapp = TestServer.webapp();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group group = Group.create(db);
      group.setName("acme-meta");
      group.setTitle("Meta");
      group.setOwnerDirectory("acme");
      group = group.insert(db);
      GroupURI folder = new GroupURI();
      folder.setScheme("http");
      folder.setHost(DatabaseQuery.getHostByName(db, TestDatabase.HOST));
      folder.setPort(TestDatabase.PORT);
      folder.setPath("/ps/acme/meta/*");
      folder.getGroupsCol().add(group);
      folder.insert(db);
      URI uri = TestDatabase.document(db, "/ps/acme/meta/report.psml");
      uri.setBehavior("psml-report-");
      report = uri;
      tr.commit();
    }
    Path file = webapp.resolve("ps/acme/meta/report.psml");
    Files.createDirectories(file.getParent());
    Files.writeString(file, "<document type=\"report\"><metadata><properties><property name=\"author\" title=\"Author\" value=\"J Smith\"/>"
        + "</properties></metadata><section id=\"content\"><fragment id=\"1\"><para>Text</para></fragment></section></document>");
  }

  /** Removes the group, its folder and document, and the edit of its metadata. */
  @AfterAll
  static void remove() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI uri = DatabaseQuery.getURIById(db, report.getId());
      for (Locator loc : new ArrayList<>(uri.getLocatorsCol())) {
        for (Iterator<LocatorForXLink> i = loc.getXLinksForLocator(); i.hasNext();) XLinkRule.deleteXLink(db, i.next().getXLink());
        LocatorRule.deleteLocator(db, uri, loc);
      }
      Group group = DatabaseQuery.getGroupByName(db, "acme-meta");
      GroupURI folder = GroupURIRule.getDefaultGroupURI(group);
      uri.delete(db);
      folder.delete(db);
      group.delete(db);
      tr.commit();
    }
    FileUtils.deleteQuietly(webapp.resolve("ps/acme/meta").toFile());
  }

  /** @return The thread's final state, after starting the job with the template given. */
  private static Element run(String template) throws Exception {
    Path file = webapp.resolve("WEB-INF/config/template/acme/psml/report/document-template.psml");
    Files.createDirectories(file.getParent());
    Files.writeString(file, template);
    try {
      HttpResponse<String> res = TestServer.postBehindLicence("/api/process-metadata?group=acme-meta&extension=psml&document-type=report",
          XML, TestDatabase.get().adminId);
      assertEquals(202, res.statusCode(), res.body());
      String id = ((Element) TestServer.xml(res.body()).getElementsByTagName("thread").item(0)).getAttribute("id");
      for (int i = 0; i < 200; i++) {
        Element thread = TestServer.xml(TestServer.behindLicence("/api/get-thread-progress?threadid=" + id, XML, TestDatabase.get().adminId).body());
        if (!"inprogress".equals(thread.getAttribute("status")) && !"initialised".equals(thread.getAttribute("status"))) return thread;
        Thread.sleep(50);
      }
      throw new AssertionError("The job did not end");
    } finally {
      FileUtils.deleteQuietly(webapp.resolve("WEB-INF/config/template/acme/psml").toFile());
    }
  }

  @Test
  void metadataFromTheDocumentTemplate() throws Exception {
    Element thread = run("<document level=\"portable\" type=\"report\"><metadata><properties>"
        + "<property name=\"author\" title=\"Author\" value=\"\"/><property name=\"status\" title=\"Status\" value=\"draft${suffix}\"/></properties></metadata></document>");
    assertEquals("completed", thread.getAttribute("status"));
    assertEquals("", thread.getAttribute("warning") + thread.getAttribute("error"));
    Element progress = (Element) thread.getElementsByTagName("progress").item(0);
    assertEquals("1", progress.getAttribute("total"));
    assertEquals("1", progress.getAttribute("current"));
    // The document's metadata has the template's property beside its own, and its own once
    String metadata = TestServer.behindLicence("/api/get-fragment?group=acme-meta&uri=" + report.getId() + "&fragment=default",
        XML, TestDatabase.get().adminId).body();
    assertTrue(metadata.contains("value=\"J Smith\"") && metadata.contains("name=\"status\"") && metadata.contains("value=\"draft\""), metadata);
    assertEquals(1, metadata.split("name=\"author\"").length - 1, metadata);
  }

  @Test
  void brokenTemplatesStopTheJob() throws Exception {
    for (String template : new String[] {"<document type=\"report\"><metadata><properties></metadata></document>",
        "<document type=\"report\"><metadata><properties><property name=\"status\" value=\"${status\"/></properties></metadata></document>"}) {
      Element thread = run(template);
      assertEquals("true", thread.getAttribute("error"));
      assertTrue(thread.getTextContent().contains("Unable to parse template for document type report"), thread.getTextContent());
      assertEquals("-1", ((Element) thread.getElementsByTagName("progress").item(0)).getAttribute("total"));
    }
  }

  @Test
  void aStoppedJobEndsFailed() throws Exception {
    Element thread = run("<document type=\"report\"><metadata><properties></metadata></document>");
    for (int i = 0; i < 100 && !thread.hasAttribute("ended"); i++, Thread.sleep(50)) {
      thread = TestServer.xml(TestServer.behindLicence("/api/get-thread-progress?threadid=" + thread.getAttribute("id"), XML, TestDatabase.get().adminId).body());
    }
    assertEquals("failed", thread.getAttribute("status"), thread.getTextContent());
  }
}
