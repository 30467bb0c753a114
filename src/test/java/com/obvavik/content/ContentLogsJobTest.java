package com.obvavik.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.XLink;
import com.obvavik.service.ProgramLogs;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Job 17, content logs: the date of the last change to the fixture's document, and the general log
 * of the web application read back by an administrator.
 */
@ExtendWith(ProgramLogs.class)
class ContentLogsJobTest {

  @Test
  void lastChangeIsTheLatestComment() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    Date changed = new Date(1_700_000_000_000L);
    long id;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      XLink x = XLink.create(db);
      x.setContentRole("Comment");
      x.setDate(changed);
      x.setMember(DatabaseQuery.getMemberById(db, fixture.memberId));
      x = x.insert(db);
      LocatorRule.addXLinkToLocator(db, x, DatabaseQuery.getURIById(db, fixture.documentId), "default");
      tr.commit();
      id = x.getId();
    }
    try {
      HttpResponse<String> res = TestServer.behindLicence("/api/get-last-change-date?uri=" + fixture.documentId, "application/xml", fixture.memberId);
      assertEquals(200, res.statusCode(), res.body());
      Element datetime = TestServer.xml(res.body());
      assertEquals("datetime", datetime.getTagName());
      assertEquals(changed.toInstant(), OffsetDateTime.parse(datetime.getTextContent()).toInstant());
    } finally {
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        XLinkRule.deleteXLink(db, tr, DatabaseQuery.getXLinkById(db, id), null);
        tr.commit();
      }
    }
  }

  @Test
  void generalLogShowsAnErrorLogged() throws Exception {
    Long admin = TestDatabase.get().adminId;
    String message = "Job test failure " + UUID.randomUUID();
    LoggerFactory.getLogger("com.obvavik.content").error(message);
    // The event is on the last page of today's log
    String pages = TestServer.xml(TestServer.behindLicence("/api/get-general-log", "application/xml", admin).body()).getAttribute("pages");
    HttpResponse<String> res = TestServer.behindLicence("/api/get-general-log?page=" + pages, "application/xml", admin);
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<message>" + message + "</message>"), res.body());
    assertEquals(403, TestServer.behindLicence("/api/get-general-log", "application/xml", TestDatabase.get().memberId).statusCode());
  }
}
