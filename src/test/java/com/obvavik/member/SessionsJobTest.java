package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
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
    UserDetailsManager details = new UserDetailsManager();
    try (Database db = Database.open()) {
      UserDetails before = details.get(db, jsmith);
      assertSame(before, details.get(db, jsmith));
      HttpResponse<String> res = TestServer.postBehindLicence("/api/reset-session?displayarchived=true", "application/xml", jsmith);
      assertEquals(200, res.statusCode(), res.body());
      assertEquals("reset-session", TestServer.xml(res.body()).getTagName());
      assertNotSame(before, details.get(db, jsmith));
    }
  }

  @Test
  void memberLoggedInIsListed() throws Exception {
    String username = "login-" + UUID.randomUUID().toString().substring(0, 8);
    Member member;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      member = Member.create(db);
      member.setUsername(username);
      member.setEmail(username + "@example.org");
      member.setCreated(new Date());
      member.setActivated(new Date());
      member.setPassword(SecurityUtils.encodeAndSaltPassword("Wq7%vR2!pL9z#Kx"));
      member = member.insert(db);
      tr.commit();
    }
    // The first post only starts the session (cookies must be on), the second logs in
    HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    HttpRequest login = HttpRequest.newBuilder(TestServer.uri("/ps/servlet/com.obvavik.Login"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("login-username=" + username + "&login-password=Wq7%25vR2!pL9z%23Kx")).build();
    browser.send(login, HttpResponse.BodyHandlers.discarding());
    String body = browser.send(login, HttpResponse.BodyHandlers.ofString()).body();
    assertTrue(body.contains("<status>success</status>"), body);
    HttpResponse<String> res = TestServer.behindLicence("/api/list-active-sessions", "application/xml", TestDatabase.get().adminId);
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains(username), res.body());
    assertEquals(403, TestServer.behindLicence("/api/list-active-sessions", "application/xml", member.getId()).statusCode());
  }
}
