package com.obvavik.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.db.TestDatabase;
import com.obvavik.service.ProgramLogs;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 29, security: a security event logged, then read back by an administrator in the security
 * log and in today's summary; the error pages.
 */
@ExtendWith(ProgramLogs.class)
class SecurityJobTest {

  private static final String XML = "application/xml";

  @Test
  void securityEventReadBack() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    int deletions = deletions(fixture);
    String host = "job-" + UUID.randomUUID() + ".example.org";
    SecurityLog.warn(SecurityLog.EventType.DELETION, "Host {} was deleted", host);

    String pages = TestServer.xml(TestServer.behindLicence("/api/get-security-log", XML, fixture.adminId).body()).getAttribute("pages");
    HttpResponse<String> log = TestServer.behindLicence("/api/get-security-log?page=" + pages, XML, fixture.adminId);
    assertEquals(200, log.statusCode(), log.body());
    assertTrue(log.body().contains("Host " + host + " was deleted"), log.body());
    assertTrue(log.body().contains("marker=\"DELETION\""), log.body());
    assertEquals(deletions + 1, deletions(fixture));
    assertEquals(403, TestServer.behindLicence("/api/get-security-log", XML, fixture.memberId).statusCode());
    assertEquals(403, TestServer.behindLicence("/api/security/view-summary-logs", XML, fixture.memberId).statusCode());
  }

  @Test
  void errorPages() throws Exception {
    // Outside the services, the view of the user interface; a service gets the error report
    HttpResponse<String> res = TestServer.behindLicence("/no-such-page", "text/html", null);
    assertEquals(404, res.statusCode());
    assertEquals(Files.readString(TestServer.webapp().resolve("ui/error.html")), res.body());
    res = TestServer.behindLicence("/no-such-page.xml", XML, null);
    assertEquals(404, res.statusCode());
    assertEquals(Files.readString(TestServer.webapp().resolve("ui/error.xml")), res.body());
    Element error = TestServer.xml(TestServer.behindLicence("/ps/servlet/no-such-servlet", XML, null).body());
    assertEquals("404", error.getElementsByTagName("http-code").item(0).getTextContent());
  }

  /** @return the number of deletions in today's summary, the first of the last 14 days. */
  private static int deletions(TestDatabase fixture) throws Exception {
    HttpResponse<String> res = TestServer.behindLicence("/api/security/view-summary-logs", XML, fixture.adminId);
    assertEquals(200, res.statusCode(), res.body());
    NodeList days = TestServer.xml(res.body()).getElementsByTagName("security-summary");
    assertEquals(14, days.getLength());
    Element today = (Element) days.item(0);
    assertEquals(LocalDate.now().toString(), today.getAttribute("date"));
    NodeList types = today.getElementsByTagName("type");
    for (int i = 0; i < types.getLength(); i++) {
      Element type = (Element) types.item(i);
      if ("DELETION".equals(type.getAttribute("name"))) return Integer.parseInt(type.getAttribute("count"));
    }
    return 0;
  }
}
