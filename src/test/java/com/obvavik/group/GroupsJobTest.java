package com.obvavik.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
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
}
