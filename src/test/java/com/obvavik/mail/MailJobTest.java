package com.obvavik.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.logback.MailEvent;
import com.obvavik.base.mail.MailLogger;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.TestDatabase;
import com.obvavik.service.ProgramLogs;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.w3c.dom.Element;

/**
 * Job 32, mail: a sent mail logged as Emails does, then read back by an administrator in
 * today's mail log; a member is refused. Incoming mail to a project's announce address is taken.
 */
@ExtendWith(ProgramLogs.class)
class MailJobTest {

  private static final String XML = "application/xml";

  @Test
  void mailEventReadBack() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    String subject = "Job " + UUID.randomUUID();
    MailLogger.logInfo(MailEvent.newOutgoing("noreply@example.org", List.of("jsmith@example.org"), subject, "Sent", null));

    String path = "/api/get-daily-log?date=" + LocalDate.now();
    assertEquals(403, TestServer.behindLicence(path, XML, fixture.memberId).statusCode());
    HttpResponse<String> first = TestServer.behindLicence(path, XML, fixture.adminId);
    assertEquals(200, first.statusCode(), first.body());
    Element log = (Element) TestServer.xml(first.body()).getElementsByTagName("mail-log").item(0);
    assertEquals(LocalDate.now().toString(), log.getAttribute("date"), first.body());
    HttpResponse<String> last = TestServer.behindLicence(path + "&page=" + log.getAttribute("pages"), XML, fixture.adminId);
    assertEquals(200, last.statusCode(), last.body());
    assertTrue(last.body().contains(subject), last.body());
    assertTrue(last.body().contains("jsmith@example.org"), last.body());
  }

  @Test
  void announceToAProject() throws Exception {
    TestServer.webapp();
    // The project's name has no hyphen
    String address = "acme--announce@" + GlobalSettings.get("emailDomain");
    IncomingMailHandler handler = new IncomingMailHandler();
    handler.from("jsmith@example.org");
    handler.recipient(address);
    assertTrue(handler.isAnnounce(address));
  }
}
