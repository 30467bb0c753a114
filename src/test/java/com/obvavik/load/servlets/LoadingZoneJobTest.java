package com.obvavik.load.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.load.IncomingFile;
import com.obvavik.load.LoadingZone;
import com.obvavik.service.ProgramLogs;
import com.obvavik.service.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.w3c.dom.Element;

/**
 * Job 23, the loading zone: jsmith's upload of two PSML files and a zip (what the upload servlet
 * saves once past its licence check), loaded into acme's folder by loading-zone-start (asked by
 * the administrator for jsmith, who is no contributor): the invalid
 * file stops the load with its reason, then, mended, the files become documents with a workflow
 * (its XHTML description without what could run), and their document types.
 */
@ExtendWith(ProgramLogs.class)
class LoadingZoneJobTest {

  private static final String XML = "application/xml";

  private static final String PORTABLE = "<document level=\"portable\"><section id=\"s\"><fragment id=\"1\"><para>Alpha</para></fragment></section></document>";

  private static FileItem item(String field, String name, byte[] data) throws Exception {
    FileItem item = new DiskFileItemFactory().createItem(field, "application/octet-stream", false, name);
    try (OutputStream out = item.getOutputStream()) {
      out.write(data);
    }
    return item;
  }

  /** Starts a load and waits for its end; returns its last progress. */
  private static Element load(String parameters, Long member) throws Exception {
    HttpResponse<String> start = TestServer.postBehindLicence("/api/loading-zone-start?group=acme&member=jsmith" + parameters, XML, member);
    assertEquals(202, start.statusCode(), start.body());
    String id = ((Element) TestServer.xml(start.body()).getElementsByTagName("thread").item(0)).getAttribute("id");
    for (int i = 0; i < 600; i++) {
      Element thread = TestServer.xml(TestServer.behindLicence("/api/get-thread-progress?threadid=" + id, XML, member).body());
      if (thread.hasAttribute("ended")) {
        String log = TestServer.behindLicence("/api/thread/get-ticket-log?ticket=" + id + "&group=acme", XML, member).body();
        thread.setAttribute("log", log);
        return thread;
      }
      LockSupport.parkNanos(50_000_000);
    }
    throw new AssertionError("The load did not end");
  }

  @Test
  void uploadListAndLoad() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    TestServer.webapp();
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("sub/c.txt"));
      out.write("Gamma".getBytes(StandardCharsets.UTF_8));
    }
    LoadingZone zone = new LoadingZone("acme", null, fixture.memberId, null);
    List<IncomingFile> files = UploadHandler.createFromMultipart(zone, List.of(
        item("file-1", "a.psml", PORTABLE.getBytes(StandardCharsets.UTF_8)),
        item("file-2", "b.psml", "<document type=\"x\"><section id=\"s\"/></document>".getBytes(StandardCharsets.UTF_8)),
        item("file-3", "c.zip", zip.toByteArray())), Map.of(), false, false, false);
    List<String> listed = new ArrayList<>();
    for (IncomingFile file : files) listed.add(file.getPath());
    assertEquals(List.of("a.psml", "b.psml", "c.zip"), listed);
    // A folder given with its closing "/" holds the file
    LoadingZone upload = new LoadingZone("acme", null, fixture.memberId, "0".repeat(32));
    try {
      assertEquals("docs/d.psml", UploadHandler.createFromMultipart(upload, List.of(item("file-1", "d.psml", PORTABLE.getBytes(StandardCharsets.UTF_8))),
          Map.of("folder-1", "docs/"), false, false, false).get(0).getPath());
    } finally {
      FileUtils.deleteQuietly(upload.baseDirectory());
    }
    // A name with a percent sign followed by two hex digits
    UploadHandler.createFromMultipart(zone, List.of(item("file-4", "rebate 10%Cash.txt", "Delta".getBytes(StandardCharsets.UTF_8))),
        Map.of(), false, false, false);

    try {
      loadTwice(zone, fixture);
    } finally {
      deleteLoaded(fixture);
    }
    assertEquals(400, TestServer.postBehindLicence("/api/loading-zone-start?group=acme&member=jsmith&uploadid=x1", XML, fixture.adminId).statusCode());
  }

  private static void loadTwice(LoadingZone zone, TestDatabase fixture) throws Exception {
    // b.psml has no level: the load fails with the reason in its log, and loads nothing
    Element failed = load("&folder=loaded", fixture.adminId);
    assertEquals("failed", failed.getAttribute("status"), failed.getAttribute("log"));
    assertTrue(failed.getAttribute("log").contains("b.psml has level &quot;null&quot;")
        || failed.getAttribute("log").contains("b.psml has level \"null\""), failed.getAttribute("log"));

    // b.psml with an element that is not PSML: the schema refuses it, its report in the log
    Files.writeString(zone.baseDirectory().toPath().resolve("b.psml"), PORTABLE.replace("Alpha", "<nosuch/>"));
    Element invalid = load("&folder=loaded", fixture.adminId);
    assertEquals("failed", invalid.getAttribute("status"), invalid.getAttribute("log"));
    assertTrue(invalid.getAttribute("log").contains("Schema error found for b.psml") && invalid.getAttribute("log").contains("'nosuch'"), invalid.getAttribute("log"));

    Files.writeString(zone.baseDirectory().toPath().resolve("b.psml"), PORTABLE.replace("level=", "type=\"x\" level="));
    // The workflow's description in XHTML keeps its markup, not what could run
    Element done = load("&folder=loaded&status=Initial&workflow-contenttype=application/xhtml%2Bxml"
        + "&description=%3Cp%20onclick%3D%22x()%22%3ENew%20%3Cb%3Efiles%3C%2Fb%3E%3Cscript%3Ex()%3C%2Fscript%3E%3C%2Fp%3E", fixture.adminId);
    assertEquals("completed", done.getAttribute("status"), done.getAttribute("log"));
    try (Database db = Database.open()) {
      for (String name : List.of("a.psml", "b.psml", "sub/c.txt", "rebate%2010%25Cash.txt")) {
        assertNotNull(DatabaseQuery.getURIBySchemeHostPortPath(db, "http", TestDatabase.HOST, TestDatabase.PORT, "/ps/acme/loaded/" + name), name);
      }
      URI a = DatabaseQuery.getURIBySchemeHostPortPath(db, "http", TestDatabase.HOST, TestDatabase.PORT, "/ps/acme/loaded/a.psml");
      XLink workflow = URIRule.getWorkflowsForURI(db, a, DatabaseQuery.getGroupById(db, fixture.projectId)).get(0);
      assertEquals("Initial", workflow.getStatus());
      assertEquals("<p>New <b>files</b></p>", workflow.getContentsCol().iterator().next().getData());
      // Their document types, where the queries read them
      assertEquals("psml-default-", a.getBehavior());
      assertEquals("psml-x-", DatabaseQuery.getURIBySchemeHostPortPath(db, "http", TestDatabase.HOST, TestDatabase.PORT, "/ps/acme/loaded/b.psml").getBehavior());
    }
    assertTrue(Files.readString(TestServer.webapp().resolve("ps/acme/loaded/sub/c.txt")).equals("Gamma"));

    // Overwritten, a.psml changes, then sub/c.txt/d.txt cannot be copied under the document sub/c.txt:
    // the load fails and puts a.psml back (unzipped in this order, after the other files)
    Path base = zone.baseDirectory().toPath();
    String first = Files.readString(TestServer.webapp().resolve("ps/acme/loaded/a.psml"));
    Files.delete(base.resolve("sub/c.txt"));
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(base.resolve("e.zip")))) {
      out.putNextEntry(new ZipEntry("a.psml"));
      out.write(PORTABLE.replace("Alpha", "Beta").getBytes(StandardCharsets.UTF_8));
      out.putNextEntry(new ZipEntry("sub/c.txt/d.txt"));
      out.write("Delta".getBytes(StandardCharsets.UTF_8));
    }
    Element undone = load("&folder=loaded&overwrite=true", fixture.adminId);
    assertEquals("failed", undone.getAttribute("status"), undone.getAttribute("log"));
    assertTrue(undone.getAttribute("log").contains("Failed to load the files"), undone.getAttribute("log"));
    assertEquals(first, Files.readString(TestServer.webapp().resolve("ps/acme/loaded/a.psml")));
    FileUtils.deleteDirectory(base.resolve("sub/c.txt").toFile());
    Files.writeString(base.resolve("sub/c.txt"), "Gamma");

    // Loaded again: the documents exist and overwrite is off
    Files.writeString(zone.baseDirectory().toPath().resolve("a.psml"), PORTABLE);
    Element conflict = load("&folder=loaded", fixture.adminId);
    assertEquals("failed", conflict.getAttribute("status"));
    assertTrue(conflict.getAttribute("log").contains("already exists"), conflict.getAttribute("log"));
  }

  /** Deletes the loaded documents with their comments, as the other tests expect the fixture alone. */
  private static void deleteLoaded(TestDatabase fixture) throws Exception {
    try (Connection con = fixture.connect()) {
      for (String sql : List.of(
          "DELETE FROM XLINK WHERE XLinkID IN (SELECT lx.XLinkID FROM LOCATOR_FOR_XLINK lx JOIN LOCATOR_FOR_URI lu"
              + " ON lx.LocatorID = lu.LocatorID JOIN URI u ON u.URIID = lu.URIID WHERE u.Path LIKE ?)",
          "DELETE FROM LOCATOR WHERE LocatorID IN (SELECT lu.LocatorID FROM LOCATOR_FOR_URI lu JOIN URI u ON u.URIID = lu.URIID WHERE u.Path LIKE ?)",
          "DELETE FROM URI WHERE Path LIKE ?")) {
        try (PreparedStatement s = con.prepareStatement(sql)) {
          s.setString(1, "/ps/acme/loaded%");
          s.executeUpdate();
        }
      }
    }
  }
}
