package com.obvavik.base.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.service.TestServer;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The permission manager on the shared database: the checks' own rules through
 * {@link PermissionManager#evaluate}, for the administrator, the member of the project "acme"
 * (a reviewer) and nobody; and the licence step, which refuses every check but the
 * administrator's <code>AdminSystemCheck(false)</code>; over HTTP, a generator's check in the
 * dispatcher's step after the licence, and the licence refusal.
 */
public class PermissionManagerTest {

  private static TestDatabase fixture;

  @BeforeAll
  static void setUp() throws Exception {
    fixture = TestDatabase.get();
  }

  @Test
  void adminSystemCheck() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      assertTrue(allowed(fixture.adminId, db, new AdminSystemCheck()));
      assertFalse(allowed(fixture.memberId, db, new AdminSystemCheck()));
      Permissions nobody = new Permissions();
      // With no member the request has no session, so nobody is logged in and the check is
      // refused.
      assertFalse(PermissionManager.evaluate(request(null), db, nobody, new AdminSystemCheck()));
      assertFalse(nobody.isLoggedIn());
      tr.abort();
    }
  }

  @Test
  void groupAndDocumentChecks() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group acme = DatabaseQuery.getGroupById(db, fixture.projectId);
      Group admins = DatabaseQuery.getGroupByName(db, "admin");
      URI doc = DatabaseQuery.getURIById(db, fixture.documentId);
      // a member sees the groups he belongs to, and their documents
      assertTrue(allowed(fixture.memberId, db, new ViewGroupCheck(acme)));
      assertFalse(allowed(fixture.memberId, db, new ViewGroupCheck(admins)));
      assertTrue(allowed(fixture.memberId, db, new ViewURICheck(doc)));
      assertTrue(allowed(fixture.memberId, db, new ViewURICheck(acme, doc)));
      assertFalse(allowed(fixture.memberId, db, new ViewURICheck(admins, doc)));
      // a reviewer does not edit them, nor the group
      assertFalse(allowed(fixture.memberId, db, new EditURICheck(acme, doc)));
      assertFalse(allowed(fixture.memberId, db, new EditGroupCheck(acme)));
      assertTrue(allowed(fixture.adminId, db, new EditGroupCheck(acme)));
      tr.abort();
    }
  }

  @Test
  void licenceStep() throws Exception {
    // Only AdminSystemCheck(false) passes the licence step; even a check that requires nothing is
    // refused.
    assertTrue(PermissionManager.isLicensed(new AdminSystemCheck(false)));
    assertFalse(PermissionManager.isLicensed(new AdminSystemCheck()));
    assertFalse(PermissionManager.isLicensed(new NoCheck()));
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Permissions perm = new Permissions();
      HttpServletRequest admin = request(fixture.adminId);
      // refused by the licence, whatever the check's own rule says
      assertFalse(PermissionManager.check(admin, db, perm, new NoCheck()));
      assertFalse(PermissionManager.check(admin, db, perm, new AdminSystemCheck()));
      // the administrator may still see and fix the licence, nobody else
      assertTrue(PermissionManager.check(admin, db, perm, new AdminSystemCheck(false)));
      // The member is refused, as AdminSystemCheck(false) still requires the administrator.
      assertFalse(PermissionManager.check(request(fixture.memberId), db, perm, new AdminSystemCheck(false)));
      tr.abort();
    }
  }

  @Test
  void generatorCheckBehindTheLicenceOverHttp() throws Exception {
    // GetCPUTime has an administrator check
    assertEquals(200, TestServer.behindLicence("/api/get-cpu-time", "application/xml", fixture.adminId).statusCode());
    assertEquals(403, TestServer.behindLicence("/api/get-cpu-time", "application/xml", fixture.memberId).statusCode());
    assertEquals(401, TestServer.behindLicence("/api/get-cpu-time", "application/xml", null).statusCode());
  }

  @Test
  void licenceRefusalOverHttp() throws Exception {
    // About has an administrator check: the licence step refuses it before it is resolved further
    HttpResponse<String> xml = TestServer.get("/api/about", "application/xml");
    assertEquals(403, xml.statusCode());
    // The same error id is given in the XML attribute and in the JSON field.
    assertEquals("0x0100", TestServer.xml(xml.body()).getAttribute("id"));
    HttpResponse<String> json = TestServer.get("/api/about", "application/json");
    assertEquals(403, json.statusCode());
    assertEquals("0x0100", new ObjectMapper().readTree(json.body()).path("id").asText());
  }

  private static boolean allowed(Long memberId, Database db, PermissionCheck check) throws Exception {
    Permissions perm = new Permissions();
    // evaluate applies the check's own rule without the licence step; the login is asserted so
    // that a refusal comes from the rule, not from a missing session.
    boolean allowed = PermissionManager.evaluate(request(memberId), db, perm, check);
    assertTrue(perm.isLoggedIn());
    return allowed;
  }

  /** A request whose session has the member logged in, or no session for nobody. */
  private static HttpServletRequest request(Long memberId) {
    Map<String, Object> attributes = new HashMap<>();
    attributes.put(SecurityUtils.MEMBER_ID_ATTRIBUTE, memberId);
    HttpSession session = (HttpSession) Proxy.newProxyInstance(PermissionManagerTest.class.getClassLoader(),
        new Class<?>[] { HttpSession.class }, (_, method, args) -> switch (method.getName()) {
          case "getAttribute" -> attributes.get(args[0]);
          case "getId" -> "test-session";
          default -> null;
        });
    return (HttpServletRequest) Proxy.newProxyInstance(PermissionManagerTest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (_, method, _) -> switch (method.getName()) {
          // Nobody gets null from getSession with or without an argument, so no session is ever
          // created.
          case "getSession" -> memberId != null ? session : null;
          default -> null;
        });
  }

}
