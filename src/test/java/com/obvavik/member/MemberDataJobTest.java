package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.security.CSRF;
import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Job 7, member data: without the session's anti-CSRF token nothing is done; with it, a member's
 * data is stored, read back and deleted.
 */
class MemberDataJobTest {

  @Test
  void storeReadAndDeleteData() throws Exception {
    Long jsmith = TestDatabase.get().memberId;
    String path = "/ps/servlet/com.obvavik.member.MemberDataServlet/" + jsmith + "/data/job-settings.json";
    // The cookie manager keeps the session across requests, and the anti-CSRF token is read from
    // it.
    CookieManager cookies = new CookieManager();
    HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).build();
    // Without the token header the request gets 419, and the token is read only after it, from the
    // cookies it leaves.
    assertEquals(419, send(browser, HttpRequest.newBuilder(TestServer.uri(path)), jsmith).statusCode());
    String token = TestServer.antiCSRFToken(cookies);
    HttpRequest.Builder put = HttpRequest.newBuilder(TestServer.uri(path)).header(CSRF.TOKEN_HEADER, token)
        .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"theme\":\"dark\"}"));
    assertEquals(200, send(browser, put, jsmith).statusCode());
    HttpResponse<String> res = send(browser, HttpRequest.newBuilder(TestServer.uri(path)).header(CSRF.TOKEN_HEADER, token), jsmith);
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("{\"theme\":\"dark\"}", res.body());
    // A delete answers 204 with no body, and the GET after it finds nothing (404).
    assertEquals(204, send(browser, HttpRequest.newBuilder(TestServer.uri(path)).header(CSRF.TOKEN_HEADER, token).DELETE(), jsmith).statusCode());
    assertEquals(404, send(browser, HttpRequest.newBuilder(TestServer.uri(path)).header(CSRF.TOKEN_HEADER, token), jsmith).statusCode());
  }

  private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder req, Long member) throws Exception {
    return TestServer.servlet(client, req, member, HttpResponse.BodyHandlers.ofString());
  }
}
