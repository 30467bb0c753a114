package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.util.Authenticators;
import com.obvavik.service.TestServer;

/**
 * Job 6, MFA authenticators: a member deletes an authenticator of their own, and no one else's.
 */
class AuthenticatorsJobTest {

  @Test
  void deleteOwnAuthenticator() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    // Logged in only (the server starts first: it reopens the database)
    assertEquals(401, TestServer.postBehindLicence("/api/delete-authenticator?authenticator=1", "application/xml", null).statusCode());
    String id;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Authenticator auth = new Authenticator();
      auth.setMember(DatabaseQuery.getMemberById(db, fixture.memberId));
      auth.setType("totp");
      auth.setName("Phone");
      auth.setData("JBSWY3DPEHPK3PXP");
      auth.putParameter("digits", "6");
      id = auth.insert(db).getId().toString();
      tr.commit();
    }
    String path = "/api/delete-authenticator?authenticator=" + id;
    // The administrator has no authenticator with that id: it stays
    HttpResponse<String> other = TestServer.postBehindLicence(path, "application/xml", fixture.adminId);
    assertEquals(400, other.statusCode(), other.body());
    try (Database db = Database.open()) {
      assertNotNull(Authenticators.getAuthenticator(db, fixture.memberId, id));
    }
    HttpResponse<String> res = TestServer.postBehindLicence(path, "application/xml", fixture.memberId);
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("authenticator-delete", TestServer.xml(res.body()).getTagName());
    try (Database db = Database.open()) {
      assertNull(Authenticators.getAuthenticator(db, fixture.memberId, id));
    }
  }
}
