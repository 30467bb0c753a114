package com.obvavik.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;

/**
 * Job 11, hosts: an administrator gives the fixture's host an alias, which the list of hosts
 * shows, renames it and deletes it.
 */
class HostsJobTest {

  private static Element ok(HttpResponse<String> res) throws Exception {
    assertEquals(200, res.statusCode(), res.body());
    return TestServer.xml(res.body());
  }

  /** @return the names of the aliases of the fixture's host in the list of hosts */
  private static String aliases(Long admin) throws Exception {
    NodeList hosts = ok(TestServer.behindLicence("/api/get-all-hosts", "application/xml", admin)).getElementsByTagName("host");
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < hosts.getLength(); i++) {
      Element host = (Element) hosts.item(i);
      if (!TestDatabase.HOST.equals(host.getAttribute("name"))) continue;
      NodeList aliases = host.getElementsByTagName("alias");
      for (int j = 0; j < aliases.getLength(); j++) names.append(((Element) aliases.item(j)).getAttribute("name")).append(' ');
    }
    return names.toString().trim();
  }

  @Test
  void createEditAndDeleteAlias() throws Exception {
    Long admin = TestDatabase.get().adminId;
    String create = "/api/create-hostalias?hostname=" + TestDatabase.HOST + "&aliasname=Alias.Example.Test";
    assertEquals(403, TestServer.postBehindLicence(create, "application/xml", TestDatabase.get().memberId).statusCode());
    Element alias = (Element) ok(TestServer.postBehindLicence(create, "application/xml", admin)).getElementsByTagName("alias").item(0);
    assertEquals("alias.example.test", alias.getAttribute("name"));
    assertEquals("alias.example.test", aliases(admin));
    // A name in use is refused
    assertEquals(400, TestServer.postBehindLicence(create, "application/xml", admin).statusCode());

    ok(TestServer.postBehindLicence("/api/edit-hostalias?name=alias.example.test&new-name=other.example.test", "application/xml", admin));
    assertEquals("other.example.test", aliases(admin));
    ok(TestServer.postBehindLicence("/api/delete-hostalias?name=other.example.test", "application/xml", admin));
    assertEquals("", aliases(admin));
    try (Database db = Database.open()) {
      assertNull(DatabaseQuery.getHostAliasByName(db, "other.example.test"));
    }
    assertEquals(404, TestServer.postBehindLicence("/api/delete-hostalias?name=other.example.test", "application/xml", admin).statusCode());
  }
}
