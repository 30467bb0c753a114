/*
 * Tests the CSV member-import endpoint through the test server. Each CSV row gives a first name,
 * surname, email, username and password. The rows are URL-encoded into the data query parameter
 * and posted first as a plain member and then as an administrator. The test then reads the XML
 * reply and the created members from the database, and deletes those members inside a transaction.
 * The second test writes an organization.xml that allows an email domain pattern, points the
 * global template setting at it and reloads OrganizationManager. It undoes all of that in its
 * finally block.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.service.TestServer;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 8, member import: two members imported from CSV by an administrator, then found in the
 * database; a member is refused.
 */
class MemberImportJobTest {

  @Test
  void importTwoMembers() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    // The first eight characters of a UUID string are hex digits before its first hyphen, so each
    // run gets fresh usernames, emails and folder names that cannot clash with leftovers from
    // earlier runs.
    String u = UUID.randomUUID().toString().substring(0, 8);
    String csv = "Ann,Import,ann-" + u + "@example.org,imp-a-" + u + ",Wq7%vR2!pL9z#Kx\n"
        + "Bob,Import,bob-" + u + "@example.org,imp-b-" + u + ",Wq7%vR2!pL9z#Kx\n";
    // Encoding is required because the CSV holds a newline, commas, '%' and '#'. Left raw, '#'
    // would cut the URI into a fragment and '%' would be read as an escape.
    String path = "/api/import-members?data=" + URLEncoder.encode(csv, StandardCharsets.UTF_8);
    // The same path is posted first by a non-administrator, who must get 403, and only then by the
    // administrator.
    assertEquals(403, TestServer.postBehindLicence(path, "application/xml", fixture.memberId).statusCode());
    HttpResponse<String> res = TestServer.postBehindLicence(path, "application/xml", fixture.adminId);
    assertEquals(200, res.statusCode(), res.body());
    Element root = TestServer.xml(res.body());
    assertEquals("members-import", root.getTagName());
    // getElementsByTagName returns descendants in document order, and the loop below assumes that
    // order matches the CSV rows (Ann first, then Bob).
    NodeList imports = root.getElementsByTagName("import");
    assertEquals(2, imports.getLength(), res.body());
    // The deletes at the end of the loop only take effect when the transaction commits after the
    // loop; try-with-resources closes the database either way.
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      for (int i = 0; i < 2; i++) {
        Element imp = (Element) imports.item(i);
        assertEquals("created", imp.getAttribute("status"), res.body());
        // "ab".charAt(i) yields 'a' for i = 0 and 'b' for i = 1, so with u = "1a2b3c4d" the
        // lookups are imp-a-1a2b3c4d and then imp-b-1a2b3c4d.
        Member m = DatabaseQuery.getMemberByUsername(db, "imp-" + "ab".charAt(i) + "-" + u);
        assertNotNull(m);
        // The id attribute of each import element must equal the database id of the member stored
        // under that username.
        assertEquals(imp.getAttribute("id"), m.getId().toString());
        assertEquals(i == 0 ? "Ann" : "Bob", m.getFirstName());
        m.delete(db);
      }
      tr.commit();
    }
  }

  @Test
  void importMemberOfAllowedSubdomain() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    String u = UUID.randomUUID().toString().substring(0, 8);
    // The organization allows the subdomains of example.org
    Path file = TestServer.webapp().resolve("WEB-INF/config/template/org-" + u + "/organization/organization.xml");
    Files.createDirectories(file.getParent());
    // The pattern *.example.org is what lets the address on staff.example.org below be accepted.
    Files.writeString(file, "<organization><security><members><email domain=\"*.example.org\"/></members></security></organization>");
    Settings.set(SettingsFile.GLOBAL, "globalTemplate", "org-" + u);
    try {
      // Loaded after the setting names the new template, so the manager reads this file rather
      // than the configuration it already held.
      OrganizationManager.instance().load();
      String csv = "Dan,Import,dan-" + u + "@staff.example.org,imp-d-" + u + ",Wq7%vR2!pL9z#Kx\n";
      HttpResponse<String> res = TestServer.postBehindLicence("/api/import-members?data=" + URLEncoder.encode(csv, StandardCharsets.UTF_8),
          "application/xml", fixture.adminId);
      assertEquals(200, res.statusCode(), res.body());
      assertEquals("created", ((Element) TestServer.xml(res.body()).getElementsByTagName("import").item(0)).getAttribute("status"), res.body());
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        DatabaseQuery.getMemberByUsername(db, "imp-d-" + u).delete(db);
        tr.commit();
      }
    } finally {
      // Cleanup runs innermost first (file, organization folder, template folder) because
      // Files.delete fails on a non-empty directory. The manager is then reloaded so later tests
      // no longer see this template.
      Settings.remove(SettingsFile.GLOBAL, "globalTemplate");
      Files.delete(file);
      Files.delete(file.getParent());
      Files.delete(file.getParent().getParent());
      OrganizationManager.instance().load();
    }
  }
}
