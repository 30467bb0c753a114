package com.obvavik.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.TestDatabase;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The service dispatcher over HTTP, joined to the generators by the web application's web.xml and
 * services.xml.
 */
class ServiceServletTest {

  @Test
  void getVersionAsXmlAndJson() throws Exception {
    HttpResponse<String> xml = TestServer.get("/api/get-version", "application/xml");
    assertEquals(200, xml.statusCode());
    assertTrue(xml.headers().firstValue("Content-Type").orElse("").startsWith("application/xml"));
    Element version = TestServer.xml(xml.body());
    assertEquals("version", version.getTagName());
    assertEquals(TestServer.VERSION, version.getAttribute("string"));
    assertEquals("6", version.getAttribute("major"));
    assertEquals("20", version.getAttribute("build"));

    HttpResponse<String> json = TestServer.get("/api/get-version", "application/json");
    assertEquals(200, json.statusCode());
    assertTrue(json.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
    JsonNode v = new ObjectMapper().readTree(json.body()).path("version");
    assertEquals(TestServer.VERSION, v.path("string").asText());
    assertEquals(6, v.path("major").asInt());
    assertEquals(20, v.path("build").asInt());
  }

  @Test
  void resolvesTheServiceAndTheGroupItRequires() throws Exception {
    Long admin = TestDatabase.get().adminId;
    assertEquals(404, TestServer.behindLicence("/api/no-such-service", "application/xml", admin).statusCode());
    // ListSubgroups requires a group: missing, unknown, then found by name
    assertEquals(400, TestServer.behindLicence("/api/list-subgroups", "application/xml", admin).statusCode());
    assertEquals(404, TestServer.behindLicence("/api/list-subgroups?group=nope", "application/xml", admin).statusCode());
    HttpResponse<String> found = TestServer.behindLicence("/api/list-subgroups?group=acme", "application/xml", admin);
    assertEquals(200, found.statusCode());
    assertEquals("subgroups", TestServer.xml(found.body()).getTagName());
  }

  /** Job 30: the server properties, for the administrators only, passwords hidden. */
  @Test
  void serverPropertiesForAdministratorsOnly() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    TestServer.webapp();
    // All the settings files of the web application, as other tests may have loaded some from elsewhere
    Settings.init(Settings.getServletContext(), false);
    Settings.set(SettingsFile.GLOBAL, "smtpServerPassword", "secret");
    try {
      HttpResponse<String> res = TestServer.behindLicence("/api/get-server-properties", "application/xml", fixture.adminId);
      assertEquals(200, res.statusCode(), res.body());
      NodeList properties = TestServer.xml(res.body()).getElementsByTagName("property");
      String password = null;
      for (int i = 0; i < properties.getLength(); i++) {
        Element p = (Element) properties.item(i);
        if (p.getAttribute("name").equals("smtpServerPassword")) password = p.getAttribute("value");
      }
      assertEquals("[password hidden]", password, res.body());
      assertEquals(403, TestServer.behindLicence("/api/get-server-properties", "application/xml", fixture.memberId).statusCode());
    } finally {
      Settings.remove(SettingsFile.GLOBAL, "smtpServerPassword");
    }
  }
}
