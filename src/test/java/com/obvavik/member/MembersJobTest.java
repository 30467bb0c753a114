package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;
import org.w3c.dom.Element;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.service.TestServer;

/**
 * Job 5, members: a member created, another registered, a password reset with the token mailed
 * (to a local SMTP listener), both deleted with their memberships; the member logged in, a
 * member's personal group and the strength of passwords; with job 7, a member's default profile
 * picture.
 */
class MembersJobTest {

  /**
   * Asserts 200 so a failure shows the body, then returns the root element.
   */
  private static Element get(String path, Long member) throws Exception {
    HttpResponse<String> res = TestServer.behindLicence(path, "application/xml", member);
    assertEquals(200, res.statusCode(), res.body());
    return TestServer.xml(res.body());
  }

  @Test
  void selfMemberAndPersonalGroup() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    Element self = get("/api/self-member", fixture.memberId);
    assertEquals("jsmith", self.getAttribute("username"));
    assertEquals("jsmith@example.org", self.getAttribute("email"));
    // A member's admin attribute is empty, not "false".
    assertEquals("", self.getAttribute("admin"));
    assertEquals("true", get("/api/self-member", fixture.adminId).getAttribute("admin"));
    // A member that does not exist: the administrator is told so
    assertEquals(404, TestServer.behindLicence("/api/get-member?member=nobody", "application/xml", fixture.adminId).statusCode());
    // Only an administrator sees a member's personal group: none, then the one made here
    String path = "/api/get-personal-group?member=jsmith";
    assertEquals(403, TestServer.behindLicence(path, "application/xml", fixture.memberId).statusCode());
    assertEquals("no-group", get(path, fixture.adminId).getTagName());
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group personal = Group.create(db);
      // The endpoint finds the personal group by this name, "member-<id>-personal".
      personal.setName("member-" + fixture.memberId + "-personal");
      Long id = personal.insert(db).getId();
      // Committed before the request so the server sees the group; the same transaction is begun
      // again for the cleanup.
      tr.commit();
      assertEquals(id.toString(), get(path, fixture.adminId).getAttribute("id"));
      tr.begin();
      personal.delete(db);
      tr.commit();
    }
  }

  @Test
  void createRegisterResetPasswordAndDelete() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    // Brings the web application up first, so the settings below are set after it has loaded its
    // own.
    TestServer.webapp();
    // Port 0 takes a free port, read back with getPortAllocated, and the listener binds to
    // loopback only.
    Wiser smtp = Wiser.create(SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()));
    smtp.start();
    Map<String, String> settings = Map.of("smtpServerAddress", InetAddress.getLoopbackAddress().getHostAddress(),
        "smtpServerPort", String.valueOf(smtp.getServer().getPortAllocated()), "publicEnable", "self-register");
    settings.forEach((name, value) -> Settings.set(SettingsFile.GLOBAL, name, value));
    try {
      // An administrator creates a member, activated; someone registers, is sent a welcome, not yet activated
      Element ann = post("/api/create-member?firstname=Ann&surname=Lee&email=ann@example.org&auto-activate=true&welcome-email=false", fixture.adminId);
      assertEquals("activated", ((Element) ann.getElementsByTagName("member").item(0)).getAttribute("status"));
      // "%25" and "%23" are the URL escapes of "%" and "#", so the stored password is
      // "Wq7%vR2!pL9z#Kx".
      Element bob = post("/api/register?firstname=Bob&surname=Ray&email=bob@example.org&member-password=Wq7%25vR2!pL9z%23Kx", null);
      assertEquals("unactivated", ((Element) bob.getElementsByTagName("member").item(0)).getAttribute("status"));
      // Message 0 is Bob's welcome, since Ann was created with welcome-email=false; the index of
      // the reset mail below relies on this.
      assertEquals("bob@example.org", smtp.getMessages().get(0).getEnvelopeReceiver());

      // Ann asks for a new password: the token mailed to her sets it, once
      assertEquals("request-successful", post("/api/reset-password?email=ann@example.org", null).getAttribute("status"));
      // Message 1 is the reset mail, and the token runs up to the first whitespace after "token=".
      Matcher token = Pattern.compile("password\\.html\\?token=(\\S+)").matcher((String) smtp.getMessages().get(1).getMimeMessage().getContent());
      assertTrue(token.find());
      String reset = "/api/reset-password?email=ann@example.org&member-password=Nb4%25tY8!kD2m%23Qs&token=" + token.group(1);
      assertEquals("password-changed", post(reset, null).getAttribute("status"));
      // A second use of the same token is refused with 400.
      assertEquals(400, TestServer.postBehindLicence(reset, "application/xml", null).statusCode());
      Long annId;
      try (Database db = Database.open()) {
        // The password is checked decoded, as the escapes above give it.
        assertTrue(SecurityUtils.checkPassword(db, new String[] {"ann@example.org", "Nb4%tY8!kD2m#Qs"}, "127.0.0.1"));
        // Ann joins the project
        Transaction tr = new Transaction(db);
        tr.begin();
        Member member = DatabaseQuery.getMemberByEmail(db, "ann@example.org");
        annId = member.getId();
        MemberForGroup mfg = MemberForGroup.create(db);
        mfg.setMember(member);
        mfg.setNotification("None");
        DatabaseQuery.getGroupById(db, fixture.projectId).addMembersForGroup(mfg);
        // Inserted after being added to the project, so the deletion below has a membership to
        // remove.
        mfg.insert(db);
        tr.commit();
      }

      // Deleted, with their memberships
      post("/api/delete-member?member=ann@example.org", fixture.adminId);
      post("/api/delete-member?member=bob@example.org", fixture.adminId);
      try (Database db = Database.open()) {
        assertNull(DatabaseQuery.getMemberById(db, annId));
        assertNull(DatabaseQuery.getMemberByEmail(db, "bob@example.org"));
        // No membership of the project may still point at Ann once she is deleted.
        assertTrue(DatabaseQuery.getMemberForGroupsByGroupId(db, fixture.projectId).stream().noneMatch(m -> m.getMember().getId().equals(annId)));
      }
    } finally {
      smtp.stop();
      // Runs even on failure, so no later test sends mail to a stopped listener.
      settings.keySet().forEach(name -> Settings.remove(SettingsFile.GLOBAL, name));
    }
  }

  @Test
  void createAdministratorKeepsPassword() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    // Created with a password and no email sent: the administrator logs in with it
    Element created = post("/api/create-administrator?firstname=Cara&surname=Diaz&email=cara@example.org"
        + "&member-password=Wq7%25vR2!pL9z%23Kx&send-email=false&auto-activate=true", fixture.adminId);
    assertEquals("true", created.getAttribute("member-created"));
    try (Database db = Database.open()) {
      assertTrue(SecurityUtils.checkPassword(db, new String[] {"cara@example.org", "Wq7%vR2!pL9z#Kx"}, "127.0.0.1"));
    } finally {
      post("/api/delete-member?member=cara@example.org", fixture.adminId);
    }
  }

  private static Element post(String path, Long member) throws Exception {
    HttpResponse<String> res = TestServer.postBehindLicence(path, "application/xml", member);
    assertEquals(200, res.statusCode(), res.body());
    return TestServer.xml(res.body());
  }

  @Test
  void passwordStrength() throws Exception {
    // Anyone may grade a password: a run of letters is very weak, mixed characters very strong
    Element weak = get("/api/get-password-strength?member-password=abcdefgh", null);
    assertEquals("password-meter", weak.getTagName());
    assertEquals("VERY_WEAK", weak.getAttribute("level"));
    // The same password as above, URL-escaped.
    assertEquals("VERY_STRONG", get("/api/get-password-strength?member-password=Wq7%25vR2!pL9z%23Kx", null).getAttribute("level"));
  }

  @Test
  void defaultProfilePicture() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    String path = "/ps/servlet/com.obvavik.member.ProfilePictureServlet?member-id=" + fixture.memberId;
    HttpResponse<String> res = TestServer.behindLicence(path, "image/svg+xml", null);
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.headers().firstValue("Content-Type").orElse("").startsWith("image/svg+xml"));
    Element svg = TestServer.xml(res.body());
    assertEquals("svg", svg.getTagName());
    // The initials of "jsmith Test", in the Quicksand font inlined as WOFF2
    assertEquals("JT", svg.getElementsByTagName("text").item(0).getTextContent());
    Matcher font = Pattern.compile("base64,([^)]+)\\) format\\('woff2'\\)").matcher(res.body());
    assertTrue(font.find(), res.body());
    // A WOFF2 file starts with the four bytes "wOF2".
    assertEquals("wOF2", new String(Base64.getDecoder().decode(font.group(1)), 0, 4, "US-ASCII"));
    // Served again from the cache: not modified for the same tag
    String etag = res.headers().firstValue("ETag").orElseThrow();
    // The extra arguments send an If-None-Match header carrying the tag from the first response.
    assertEquals(304, TestServer.behindLicence(path, "image/svg+xml", null, "If-None-Match", etag).statusCode());
    // Without a member, the initials of a name
    res = TestServer.behindLicence("/ps/servlet/com.obvavik.member.ProfilePictureServlet?name=jane%20van%20dyke", "image/svg+xml", null);
    // "jane van dyke" gives "JV": the first letters of the first two words, in capitals.
    assertEquals("JV", TestServer.xml(res.body()).getElementsByTagName("text").item(0).getTextContent());
  }
}
