package com.obvavik.base.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import jakarta.mail.internet.MimeMessage;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/**
 * Emails sent through a local SMTP listener, as the global settings point at it.
 */
public class EmailsTest {

  private static Wiser smtp;

  @BeforeAll
  static void start() {
    smtp = Wiser.create(SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()));
    smtp.start();
    Settings.set(SettingsFile.GLOBAL, "smtpServerAddress", InetAddress.getLoopbackAddress().getHostAddress());
    // Read only after start: with port 0 the system picks a free loopback port, and its number is
    // known only once the server is bound.
    Settings.set(SettingsFile.GLOBAL, "smtpServerPort", String.valueOf(smtp.getServer().getPortAllocated()));
    Settings.set(SettingsFile.GLOBAL, "webSiteAddress", "obvavik.test");
    Settings.set(SettingsFile.GLOBAL, "webSitePort", "8080");
    Settings.set(SettingsFile.GLOBAL, "emailDomain", "mail.obvavik.test");
  }

  @AfterAll
  static void stop() {
    smtp.stop();
    // Removed so later tests in the same JVM do not send to the stopped listener or build links
    // from these values.
    for (String name : new String[] {"smtpServerAddress", "smtpServerPort", "webSiteAddress", "webSitePort", "emailDomain"})
      Settings.remove(SettingsFile.GLOBAL, name);
  }

  @Test
  public void newMemberGetsActivationLink() throws Exception {
    TestDatabase t = TestDatabase.get();
    // The listener is shared by every test in the class, so messages are counted from here and
    // read at index before, not 0.
    int before = smtp.getMessages().size();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member member = DatabaseQuery.getMemberById(db, t.memberId);
      Emails.sendNewMember(db, member, DatabaseQuery.getGroupById(db, t.projectId), null, false);
      tr.commit();

      assertEquals(before + 1, smtp.getMessages().size());
      WiserMessage sent = smtp.getMessages().get(before);
      assertEquals("jsmith@example.org", sent.getEnvelopeReceiver());
      assertEquals("acme--noreply@mail.obvavik.test", sent.getEnvelopeSender());
      MimeMessage mime = sent.getMimeMessage();
      assertEquals("[ACME] Welcome to ObvaVik", mime.getSubject());
      String body = (String) mime.getContent();
      // The token runs to the first whitespace and is captured to look it up below.
      Matcher link = Pattern.compile("http://obvavik\\.test:8080/ui/m/" + t.memberId + "/getstarted\\.html\\?token=(\\S+)").matcher(body);
      assertTrue(link.find(), body);

      // The token of the link is stored for the member: it activates the account
      tr.begin();
      PersistentToken token = OAuthQuery.getPersistentToken(db, link.group(1), member);
      assertTrue(token != null && token.hasPurpose(PersistentToken.Purpose.activate_member));
      // Deleted so the shared database keeps no activation token from this test.
      token.delete(db);
      tr.commit();
    }
  }

  @Test
  public void workflowGoesToAssigneeReplyingToIt() throws Exception {
    TestDatabase t = TestDatabase.get();
    int before = smtp.getMessages().size();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member admin = DatabaseQuery.getMemberById(db, t.adminId);
      Member member = DatabaseQuery.getMemberById(db, t.memberId);
      Group project = DatabaseQuery.getGroupById(db, t.projectId);
      URI doc = DatabaseQuery.getURIById(db, t.documentId);
      XLink xl = XLinkRule.createWorkflowXLink(db, doc, admin, null, "Review", null, member.getId(), member, null,
          null, "Please check", null, false, project, false);
      // SILENT must send nothing; only the MINIMAL call below may add a message.
      XLinkRule.sendWorkflowNotification(db, tr, doc, xl, Notify.SILENT, null);
      assertEquals(before, smtp.getMessages().size());
      XLinkRule.sendWorkflowNotification(db, tr, doc, xl, Notify.MINIMAL, null);
      // Aborting rolls back the workflow link, but the mail has already reached the listener, so
      // the count below still grows by one.
      tr.abort();

      assertEquals(before + 1, smtp.getMessages().size());
      WiserMessage sent = smtp.getMessages().get(before);
      assertEquals("jsmith@example.org", sent.getEnvelopeReceiver());
      MimeMessage mime = sent.getMimeMessage();
      assertTrue(mime.getSubject().startsWith("[ACME] (Workflow) "), mime.getSubject());
      assertEquals(xl.getId() + "-reply@mail.obvavik.test", mime.getReplyTo()[0].toString());
      String body = (String) mime.getContent();
      assertTrue(body.contains("Please check") && body.contains("Status: Review")
          && body.contains("http://obvavik.test:8080/ui/g/acme/d/" + t.documentId + ".html?workflow"), body);
    }
  }

  @Test
  public void nothingSentWhenDisabled() {
    int before = smtp.getMessages().size();
    String address = Settings.get(SettingsFile.GLOBAL, "smtpServerAddress");
    // An empty server address disables emails, and sending then throws instead of doing nothing.
    // The finally block puts the address back for the other tests.
    Settings.set(SettingsFile.GLOBAL, "smtpServerAddress", "");
    try {
      assertTrue(Emails.areDisabled());
      assertThrows(EmailException.class, () -> Emails.sendErrorReport(null, "errors@example.org", null, "Report", false));
    } finally {
      Settings.set(SettingsFile.GLOBAL, "smtpServerAddress", address);
    }
    assertEquals(before, smtp.getMessages().size());
  }

}
