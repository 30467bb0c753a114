package com.obvavik.uri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.service.ProgramLogs;
import com.obvavik.service.TestServer;
import com.obvavik.utils.MemberTempFiles;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 12, URIs: the documents of a folder of group acme-docs validated by the default Schematron
 * schema of its template in a background thread, the invalid one reported with its reason, and one
 * document validated alone; a search that fails reported in the log for each document using it.
 */
@ExtendWith(ProgramLogs.class)
class ValidationJobTest {

  private static final String XML = "application/xml";

  private static final String SCHEMA = "<schema xmlns='http://purl.oclc.org/dsdl/schematron' queryBinding='xslt2'><pattern>"
      + "<rule context='fragment'><assert test='normalize-space(.)'>Fragment <value-of select='@id'/> is empty</assert></rule>"
      + "</pattern></schema>";

  /** Validates the folder by the schema in a thread, as the administrator asks; returns the thread once it has ended. */
  private static Element validateFolder(String group, String schema, URI folder) throws Exception {
    Long admin = TestDatabase.get().adminId;
    HttpResponse<String> res = TestServer.postBehindLicence("/api/validate-folder?group=" + group + "&schema=" + schema + "&uri="
        + folder.getId(), XML, admin);
    assertEquals(202, res.statusCode(), res.body());
    String id = ((Element) TestServer.xml(res.body()).getElementsByTagName("thread").item(0)).getAttribute("id");
    Element thread = null;
    for (int i = 0; i < 400 && (thread == null || !thread.hasAttribute("ended")); i++, Thread.sleep(50)) {
      thread = TestServer.xml(TestServer.behindLicence("/api/get-thread-progress?threadid=" + id, XML, admin).body());
    }
    return thread;
  }

  @Test
  void folderWithAValidAndAnInvalidDocument() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    Path template = TestServer.webapp().resolve("WEB-INF/config/template/acme/psml");
    Files.createDirectories(template.resolve("default"));
    Files.writeString(template.resolve("default/default.sch"), SCHEMA);
    List<URI> uris = new ArrayList<>();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI doc = DatabaseQuery.getURIById(db, fixture.documentId);
      Group docs = Group.create(db);
      docs.setName("acme-docs");
      docs.setOwnerDirectory("acme");
      docs = docs.insert(db);
      GroupURI folder = new GroupURI();
      folder.setScheme("http");
      folder.setHost(doc.getHost());
      folder.setPort(TestDatabase.PORT);
      folder.setPath(TestDatabase.FOLDER + "/docs/*");
      folder.getGroupsCol().add(docs);
      folder = folder.insert(db);
      for (String name : List.of("", "/good.psml", "/bad.psml")) {
        URI uri = TestDatabase.document(db, TestDatabase.FOLDER + "/docs" + name);
        uri.setType(name.isEmpty() ? "folder" : doc.getType());
        uris.add(uri);
      }
      tr.commit();
      File bad = new File(URIRule.getRealPath(uris.get(2).getPath()));
      FileUtils.writeStringToFile(new File(URIRule.getRealPath(uris.get(1).getPath())),
          "<document level='portable'><section id='a'><fragment id='1'><para>One</para></fragment></section></document>", "UTF-8");
      FileUtils.writeStringToFile(bad, "<document level='portable'><section id='a'><fragment id='2'/></section></document>", "UTF-8");
      try {
        Element thread = validateFolder("acme-docs", "default.sch", uris.get(0));
        assertEquals("completed", thread.getAttribute("status"));
        Element report = TestServer.xml(Files.readString(MemberTempFiles.getTempFolder(fixture.adminId, "acme-docs").toPath().resolve("validation_output.xml")));
        NodeList validated = report.getElementsByTagName("uri");
        assertEquals(2, validated.getLength());
        for (int i = 0; i < 2; i++) {
          Element uri = (Element) validated.item(i);
          boolean invalid = uri.getAttribute("path").endsWith("/bad.psml");
          assertEquals(invalid ? 1 : 0, uri.getElementsByTagName("svrl:failed-assert").getLength());
          assertEquals(invalid ? "Fragment 2 is empty" : "", uri.getTextContent().strip());
        }

        HttpResponse<String> res = TestServer.behindLicence("/api/validate-uri?group=acme-docs&uri=" + uris.get(2).getId(), XML, fixture.adminId);
        Element one = TestServer.xml(res.body());
        assertEquals("fail", one.getAttribute("status"), res.body());
        assertEquals("default.sch", one.getAttribute("schema"));
        assertTrue(one.getTextContent().contains("Fragment 2 is empty"), res.body());
      } finally {
        FileUtils.deleteQuietly(template.toFile());
        FileUtils.deleteQuietly(bad.getParentFile());
        tr.begin();
        for (URI uri : uris) uri.delete(db);
        folder.delete(db);
        docs.delete(db);
        tr.commit();
      }
    }
  }

  @Test
  void folderWithNoSchemaFound() throws Exception {
    TestServer.webapp();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group group = TestDatabase.group(db, "acme-noschema", TestDatabase.FOLDER + "/noschema/*");
      URI folder = TestDatabase.document(db, TestDatabase.FOLDER + "/noschema");
      folder.setType("folder");
      URI doc = TestDatabase.document(db, TestDatabase.FOLDER + "/noschema/a.psml");
      tr.commit();
      try {
        Element thread = validateFolder("acme-noschema", "missing.sch", folder);
        assertEquals("failed", thread.getAttribute("status"), thread.getTextContent());
      } finally {
        tr.begin();
        doc.delete(db);
        folder.delete(db);
        for (GroupURI guri : group.getGroupURIsCol()) guri.delete(db);
        group.delete(db);
        tr.commit();
      }
    }
  }

  /** A search that Search refuses fails the validation of each document using it, not only of the first. */
  @Test
  void folderWithAFailedSearch() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    Path schema = TestServer.webapp().resolve("WEB-INF/config/template/acme/psml/default/search.sch");
    Files.createDirectories(schema.getParent());
    Files.writeString(schema, "<schema xmlns='http://purl.oclc.org/dsdl/schematron' queryBinding='xslt2'><pattern><rule context='document'>"
        + "<assert test=\"document('ps:search?question=one&amp;sort=nosuchfield')/search\">No search</assert></rule></pattern></schema>");
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group group = TestDatabase.group(db, "acme-search", TestDatabase.FOLDER + "/search/*");
      group.setOwnerDirectory("acme");
      URI folder = TestDatabase.document(db, TestDatabase.FOLDER + "/search");
      folder.setType("folder");
      List<URI> docs = List.of(TestDatabase.document(db, TestDatabase.FOLDER + "/search/a.psml"),
          TestDatabase.document(db, TestDatabase.FOLDER + "/search/b.psml"));
      tr.commit();
      for (URI doc : docs) {
        FileUtils.writeStringToFile(new File(URIRule.getRealPath(doc.getPath())), "<document level='portable'><section id='a'/></document>", "UTF-8");
      }
      try {
        Element thread = validateFolder("acme-search", "search.sch", folder);
        HttpResponse<String> log = TestServer.behindLicence("/api/thread/get-ticket-log?ticket=" + thread.getAttribute("id") + "&group=acme-search", XML, fixture.adminId);
        assertEquals(200, log.statusCode(), log.body());
        // Each document fails on the search's error, the second not on an empty cached response
        List<String> errors = new ArrayList<>();
        NodeList stages = TestServer.xml(log.body()).getElementsByTagName("process");
        for (int i = 0; i < stages.getLength(); i++) {
          if ("error".equals(((Element) stages.item(i)).getAttribute("status"))) errors.add(stages.item(i).getTextContent());
        }
        assertEquals(2, errors.size(), log.body());
        for (String error : errors) {
          assertTrue(error.contains("Results cannot be sorted by nosuchfield resolving: ps:search?question=one&sort=nosuchfield"), error);
        }
        assertEquals("failed", thread.getAttribute("status"));
      } finally {
        FileUtils.deleteQuietly(schema.getParent().getParent().toFile());
        FileUtils.deleteQuietly(new File(URIRule.getRealPath(folder.getPath())));
        tr.begin();
        for (URI doc : docs) doc.delete(db);
        folder.delete(db);
        for (GroupURI guri : group.getGroupURIsCol()) guri.delete(db);
        group.delete(db);
        tr.commit();
      }
    }
  }
}
