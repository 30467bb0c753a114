package com.obvavik.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.XLink;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 18, publications: a publication of the project rooted at the fixture's document, listed
 * for the document and for a member of the project, and not for the administrator's groups.
 */
class PublicationsJobTest {

  /** @return the ids of the publications listed */
  private static List<String> ids(String path, Long member) throws Exception {
    HttpResponse<String> res = TestServer.behindLicence(path, "application/xml", member);
    assertEquals(200, res.statusCode(), res.body());
    NodeList pubs = TestServer.xml(res.body()).getElementsByTagName("publication");
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < pubs.getLength(); i++) ids.add(((Element) pubs.item(i)).getAttribute("id"));
    return ids;
  }

  @Test
  void publicationOfTheDocument() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    String forURI = "/api/list-publications-for-uri?group=acme&uri=" + fixture.documentId;
    assertEquals(List.of(), ids(forURI, fixture.memberId));
    long xlink;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      XLink px = XLink.create(db);
      px.setType("publication");
      px = px.insert(db);
      Publication pub = new Publication();
      pub.setXLinkId(px.getId());
      pub.setId("job-manual");
      pub.setHost(DatabaseQuery.getURIById(db, fixture.documentId).getHost());
      pub.setRootURIId(fixture.documentId);
      pub.setDefaultGroupId(fixture.projectId);
      pub.setTitle("Job manual");
      pub.setType("book");
      db.getPersistenceManager().makePersistent(pub);
      tr.commit();
      xlink = px.getId();
    }
    try {
      assertEquals(List.of("job-manual"), ids(forURI, fixture.memberId));
      assertEquals(List.of("job-manual"), ids(forURI + "&rootonly=true", fixture.memberId));
      assertEquals(List.of("job-manual"), ids("/api/list-publications-for-member", fixture.memberId));
      assertEquals(List.of(), ids("/api/list-publications-for-member", fixture.adminId));
    } finally {
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        db.getPersistenceManager().deletePersistent(DatabaseQuery.getPublicationByRootURI(db, DatabaseQuery.getURIById(db, fixture.documentId), true));
        XLinkRule.deleteXLink(db, tr, DatabaseQuery.getXLinkById(db, xlink), null);
        tr.commit();
      }
    }
  }
}
