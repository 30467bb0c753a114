package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.model.Member;
import com.obvavik.service.TestServer;

/**
 * Job 3, login and sessions: a member logged in through Login is listed among the active
 * sessions; resetting the session drops the member's cached details, which are then read again.
 */
class SessionsJobTest {

  @Test
  void resetSessionDropsTheCachedDetails() throws Exception {
    // Only a member logged in may reset a session (the server starts first: it reopens the database)
    assertEquals(401, TestServer.postBehindLicence("/api/reset-session", "application/xml", null).statusCode());
    Long jsmith = TestDatabase.get().memberId;
    // A manager made here still sees the server's reset, so the cached details are not held per
    // instance.
    UserDetailsManager details = new UserDetailsManager();
    try (Database db = Database.open()) {
      UserDetails before = details.get(db, jsmith);
      // A second read returns the same object, so the details come from the cache.
      assertSame(before, details.get(db, jsmith));
      HttpResponse<String> res = TestServer.postBehindLicence("/api/reset-session?displayarchived=true", "application/xml", jsmith);
      assertEquals(200, res.statusCode(), res.body());
      assertEquals("reset-session", TestServer.xml(res.body()).getTagName());
      assertNotSame(before, details.get(db, jsmith));
    }
  }

  @Test
  void memberLoggedInIsListed() throws Exception {
    // A unique username per run, so the listing cannot match another session.
    String username = "login-" + UUID.randomUUID().toString().substring(0, 8);
    Member member = TestServer.loginNewMember(username).getKey();
    HttpResponse<String> res = TestServer.behindLicence("/api/list-active-sessions", "application/xml", TestDatabase.get().adminId);
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains(username), res.body());
    // A member made by loginNewMember is not an administrator, so the same listing is refused.
    assertEquals(403, TestServer.behindLicence("/api/list-active-sessions", "application/xml", member.getId()).statusCode());
  }
}
