package com.obvavik.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 22, versions: the versions (releases) made of the project's documents, listed once each by
 * name for a member of the project.
 */
class VersionsJobTest {

  @Test
  void groupVersionsListedOnceByName() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    List<Long> ids = new ArrayList<>();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI doc = DatabaseQuery.getURIById(db, fixture.documentId);
      for (String title : List.of("2.0", "1.0", "1.0")) {
        XLink x = XLink.create(db);
        x.setContentRole("Documentation-Release");
        x.setContentTitle(title);
        x.setDate(new Date());
        x.setMember(DatabaseQuery.getMemberById(db, fixture.adminId));
        x.addGroups(DatabaseQuery.getGroupById(db, fixture.projectId));
        x = x.insert(db);
        LocatorRule.addXLinkToLocator(db, x, doc, "default");
        ids.add(x.getId());
      }
      tr.commit();
    }
    try {
      HttpResponse<String> res = TestServer.behindLicence("/api/list-group-versions?group=acme", "application/xml", fixture.memberId);
      assertEquals(200, res.statusCode(), res.body());
      Element versions = TestServer.xml(res.body());
      assertEquals("versions", versions.getTagName());
      NodeList list = versions.getElementsByTagName("version");
      assertEquals(2, list.getLength(), res.body());
      assertEquals("1.0", ((Element) list.item(0)).getAttribute("name"));
      assertEquals("2.0", ((Element) list.item(1)).getAttribute("name"));
      res = TestServer.behindLicence("/api/list-group-versions?group=acme", "application/json", fixture.memberId);
      JsonNode json = new ObjectMapper().readTree(res.body()).path("versions").path("versions");
      assertEquals(List.of("1.0", "2.0"), List.of(json.path(0).path("name").asText(), json.path(1).path("name").asText()));
    } finally {
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        for (Long id : ids) XLinkRule.deleteXLink(db, tr, DatabaseQuery.getXLinkById(db, id), null);
        tr.commit();
      }
    }
  }
}
