/*
 * Tests the unsubscribe endpoint, which needs no login, using tokens built the same way the server
 * signs them. token() joins the email, group id and expiry with newlines and encodes them as
 * unpadded URL-safe Base64. It then appends a dot and the signature from SecurityUtils' private
 * sign method, reached by reflection. notification() reads, and can set, the notification value of
 * the fixture member's membership in the fixture project inside a transaction. This lets the test
 * check the value before and after, and restore "Daily" in its finally block.
 */
package com.obvavik.membership;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.service.TestServer;

import java.lang.reflect.Method;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Job 10, memberships: with the token of an unsubscribe link, and no login, a member stops the
 * mails of a project; a token not signed here, or expired, changes nothing.
 */
class MembershipsJobTest {

  /** A token as the server signs it (see UnsubscribeToken). */
  private static String token(String email, Long group, long expires) throws Exception {
    String payload = Base64.getUrlEncoder().withoutPadding()
        .encodeToString((email + "\n" + group + "\n" + expires).getBytes(StandardCharsets.UTF_8));
    // getDeclaredMethod can find a private method, but calling it still needs setAccessible(true).
    // Invoking with a null receiver works only because sign is static.
    Method sign = SecurityUtils.class.getDeclaredMethod("sign", String.class);
    sign.setAccessible(true);
    // Format is payload, a dot, then the signature of that payload.
    return payload + "." + sign.invoke(null, payload);
  }

  private static String notification(TestDatabase fixture, String set) throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      // orElseThrow fails the test with NoSuchElementException if the fixture member is not in the
      // project.
      MemberForGroup mfg = DatabaseQuery.getMemberForGroupsByGroupId(db, fixture.projectId).stream()
          .filter(m -> m.getMember().getId().equals(fixture.memberId)).findFirst().orElseThrow();
      // Passing null makes this a plain read; otherwise the value is changed between begin and
      // commit.
      if (set != null) mfg.setNotification(set);
      tr.commit();
      return mfg.getNotification();
    }
  }

  @Test
  void unsubscribeWithToken() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    String email = "jsmith@example.org";
    // The group is named here by its name, acme, while the token carries the group's numeric id.
    String path = "/api/unsubscribe?group=acme&notification=none&token=";
    // One hour (3,600,000 ms) ahead of now.
    long later = System.currentTimeMillis() + 3_600_000;
    // An extra "x" makes the signature no longer match its payload, so the server answers 400.
    assertEquals(400, TestServer.postBehindLicence(path + token(email, fixture.projectId, later) + "x", "application/xml", null).statusCode());
    // An expiry of 1000 ms after the epoch is long past, so this otherwise well-signed token is
    // refused too.
    assertEquals(400, TestServer.postBehindLicence(path + token(email, fixture.projectId, 1000), "application/xml", null).statusCode());
    // Both refusals must have left the setting at its starting value.
    assertEquals("Daily", notification(fixture, null));
    try {
      HttpResponse<String> res = TestServer.postBehindLicence(path + token(email, fixture.projectId, later), "application/xml", null);
      assertEquals(200, res.statusCode(), res.body());
      Element out = TestServer.xml(res.body());
      assertEquals(email, out.getAttribute("email"));
      Element membership = (Element) out.getElementsByTagName("membership").item(0);
      assertEquals("None", membership.getAttribute("notification"));
      assertEquals("acme", ((Element) membership.getElementsByTagName("group").item(0)).getAttribute("name"));
      assertEquals("None", notification(fixture, null));
    } finally {
      // Restored in finally so other tests see "Daily" even when an assertion above failed.
      notification(fixture, "Daily");
    }
  }
}
