package com.obvavik.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.http.HttpResponse;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import com.obvavik.service.TestServer;

/**
 * Job 9, groups and projects: a member's project and its details, and a subgroup added to it,
 * listed and removed.
 */
class GroupsJobTest {

  private static Element ok(HttpResponse<String> res) throws Exception {
    assertEquals(200, res.statusCode(), res.body());
    return TestServer.xml(res.body());
  }

  @Test
  void projectsAndSubgroups() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    Long jsmith = fixture.memberId;
    assertEquals("ACME", ok(TestServer.behindLicence("/api/get-group?group=acme", "application/xml", jsmith)).getAttribute("title"));
    Element projects = ok(TestServer.behindLicence("/api/find-projects", "application/xml", jsmith));
    assertEquals(1, projects.getElementsByTagName("group").getLength());
    assertEquals("acme", ((Element) projects.getFirstChild()).getAttribute("name"));
    assertEquals(403, TestServer.behindLicence("/api/get-group?group=admin", "application/xml", jsmith).statusCode());
    // A group that does not exist: the administrator is told so
    assertEquals(404, TestServer.behindLicence("/api/get-group?group=nogroup", "application/xml", fixture.adminId).statusCode());
    // A subgroup added, listed and removed (the database is opened here once the server has reopened it)
    String list = "/api/list-subgroups?group=acme";
    String add = "/api/add-subgroup?group=acme&subgroup=acme-team&role=contributor";
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group team = Group.create(db);
      team.setName("acme-team");
      Long teamId = team.insert(db).getId();
      tr.commit();
      // Only who edits both groups adds
      assertEquals(403, TestServer.postBehindLicence(add, "application/xml", jsmith).statusCode());
      Element added = (Element) ok(TestServer.postBehindLicence(add, "application/xml", fixture.adminId)).getFirstChild();
      assertEquals("c", added.getAttribute("role"));
      assertNotNull(DatabaseQuery.getGroupForGroupByMainGroupSubGroup(db, fixture.projectId, teamId));
      Element listed = (Element) ok(TestServer.behindLicence(list, "application/xml", fixture.adminId)).getFirstChild();
      assertEquals(teamId.toString(), listed.getAttribute("id"));
      ok(TestServer.postBehindLicence("/api/remove-subgroup?group=acme&subgroup=acme-team", "application/xml", fixture.adminId));
      assertNull(DatabaseQuery.getGroupForGroupByMainGroupSubGroup(db, fixture.projectId, teamId));
      tr.begin();
      team.delete(db);
      tr.commit();
    }
  }

  @Test
  void archivedProjectUnarchived() throws Exception {
    // A project with a document that has a document ID, archived then unarchived with its groups
    Long admin = TestDatabase.get().adminId;
    Long docId;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group arc = Group.create(db);
      arc.setName("arc");
      arc = arc.insert(db);
      Host host = DatabaseQuery.getHostByName(db, TestDatabase.HOST);
      GroupURI folder = new GroupURI();
      folder.setScheme("http");
      folder.setHost(host);
      folder.setPort(TestDatabase.PORT);
      folder.setPath("/ps/arc/*");
      folder.getGroupsCol().add(arc);
      folder.insert(db);
      URI doc = new URI();
      doc.setScheme("http");
      doc.setHost(host);
      doc.setPort(TestDatabase.PORT);
      doc.setPath("/ps/arc/a.psml");
      doc.setDocID("arc1");
      doc.setDateCreated(new Date());
      docId = doc.insert(db).getId();
      tr.commit();
    }
    finished(TestServer.postBehindLicence("/api/archive-group?group=arc", "application/xml", admin));
    finished(TestServer.postBehindLicence("/api/unarchive-group?group=archive-arc&allgroups=true", "application/xml", admin));
    try (Database db = Database.open()) {
      assertEquals("/ps/arc/a.psml", DatabaseQuery.getURIById(db, docId).getPath());
    }
  }

  /** Waits for the thread that the response tells of; it must not fail. */
  private static void finished(HttpResponse<String> res) throws Exception {
    assertEquals(202, res.statusCode(), res.body());
    ProcessThread thread = ProcessManager.getInstance().getThread(((Element) TestServer.xml(res.body())
        .getElementsByTagName("thread").item(0)).getAttribute("id"));
    for (int i = 0; i < 600 && !thread.isFinished(); i++) Thread.sleep(50);
    assertNull(thread.getFailMessage(), thread.getFailMessage());
  }
}
