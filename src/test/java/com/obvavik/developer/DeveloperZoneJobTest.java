package com.obvavik.developer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 24, developer zone: a file of acme's template created, written, read, moved with its history
 * kept, listed and deleted by an administrator, in a folder of its own; ANT scripts put with their
 * Schematron check, and the publish scripts and templates of the project validated.
 */
class DeveloperZoneJobTest {

  private static final String VALID = "<project default='all'><target name='all' depends='init'/><target name='init'/></project>";

  private static final String INVALID = "<project default='publish'><target name='all'/></project>";

  @Test
  void projectFileLifecycle() throws Exception {
    Path webapp = TestServer.webapp();
    String name = "job-" + UUID.randomUUID(), folder = "/WEB-INF/config/template/acme/" + name;
    String a = folder + "/notes.txt", b = folder + "/moved.txt", q = "?group=acme&location=";
    TestDatabase.get().template("acme");
    try {
      call("POST", "/api/create-project-file" + q + folder, 201);
      HttpResponse<String> denied = TestServer.postBehindLicence("/api/create-project-file" + q + a, "application/xml", TestDatabase.get().memberId);
      assertEquals(403, denied.statusCode());
      assertEquals("created", call("POST", "/api/create-project-file" + q + a, 201).getAttribute("status"));
      Files.writeString(webapp.resolve(a.substring(1)), "Hello");
      Element file = call("GET", "/api/get-project-file" + q + a, 200);
      assertEquals("5", file.getAttribute("length"));
      assertEquals("true", file.getAttribute("editable"));
      // Into a folder holding a file of that name, without overwrite: refused, both files kept
      Files.createDirectories(webapp.resolve(folder.substring(1) + "/sub"));
      Files.writeString(webapp.resolve(folder.substring(1) + "/sub/notes.txt"), "Kept");
      assertEquals(400, TestServer.postBehindLicence("/api/move-project-file" + q + a + "&to=" + folder + "/sub", "application/xml", TestDatabase.get().adminId).statusCode());
      assertEquals("Kept", Files.readString(webapp.resolve(folder.substring(1) + "/sub/notes.txt")));
      file = call("POST", "/api/move-project-file" + q + a + "&to=" + b, 200);
      assertEquals("moved", file.getAttribute("status"));
      assertEquals(a, file.getAttribute("from"));
      assertEquals("Hello", Files.readString(webapp.resolve(b.substring(1))));
      assertEquals(1, call("GET", "/api/get-project-file-history" + q + b, 200).getElementsByTagName("file").getLength());
      String files = TestServer.behindLicence("/api/get-project-files?group=acme", "application/xml", TestDatabase.get().adminId).body();
      assertTrue(files.contains("path=\"" + b + "\"") && !files.contains("path=\"" + a + "\""), files);
      assertEquals("deleted", call("POST", "/api/delete-project-file" + q + b, 200).getAttribute("status"));
      assertFalse(Files.exists(webapp.resolve(b.substring(1))));
      assertEquals("deleted", call("POST", "/api/delete-project-file" + q + folder, 200).getAttribute("status"));
    } finally {
      TestDatabase.get().template(null);
      FileUtils.deleteQuietly(webapp.resolve(folder.substring(1)).toFile());
      FileUtils.deleteQuietly(webapp.resolve("WEB-INF/config/template/acme/.history/" + name).toFile());
    }
  }

  @Test
  void putProjectFile() throws Exception {
    Path webapp = TestServer.webapp();
    String name = "job-" + UUID.randomUUID(), folder = "/WEB-INF/config/template/acme/" + name, location = folder + "/publish/build.xml";
    TestDatabase.get().template("acme");
    try {
      HttpResponse<String> res = put(location, VALID);
      assertEquals(201, res.statusCode(), res.body());
      assertEquals("created", TestServer.xml(res.body()).getAttribute("status"));
      Element file = call("GET", "/api/get-project-file?group=acme&location=" + location, 200);
      assertEquals(String.valueOf(VALID.length()), file.getAttribute("length"));
      assertEquals(VALID, Files.readString(webapp.resolve(location.substring(1))));
      res = put(folder + "/export/build.xml", INVALID);
      assertEquals(400, res.statusCode());
      assertTrue(res.body().contains("The default target 'publish' is not defined"), res.body());
      assertEquals(403, put("/WEB-INF/config/template/acme/../default/x.txt", "x").statusCode());
    } finally {
      TestDatabase.get().template(null);
      FileUtils.deleteQuietly(webapp.resolve(folder.substring(1)).toFile());
      FileUtils.deleteQuietly(webapp.resolve("WEB-INF/config/template/acme/.history/" + name).toFile());
    }
  }

  @Test
  void validateScriptsAndTemplates() throws Exception {
    Path webapp = TestServer.webapp();
    String name = "job-" + UUID.randomUUID();
    Path folder = webapp.resolve("WEB-INF/config/template/acme/" + name);
    Files.createDirectories(folder.resolve("publish"));
    Files.createDirectories(folder.resolve("export"));
    Files.writeString(folder.resolve("publish/build.xml"), VALID);
    Files.writeString(folder.resolve("export/build.xml"), INVALID);
    TestDatabase.get().template("acme");
    try {
      NodeList files = call("GET", "/api/validate-publish-scripts?group=acme", 200).getElementsByTagName("file");
      assertEquals(2, files.getLength());
      for (int i = 0; i < files.getLength(); i++) {
        Element file = (Element) files.item(i);
        boolean valid = file.getAttribute("location").endsWith("/publish/build.xml");
        assertEquals(valid ? "valid" : "invalid", file.getAttribute("status"));
        assertEquals(valid ? "" : "The default target 'publish' is not defined", file.getTextContent());
      }
      HttpResponse<String> res = TestServer.behindLicence("/api/validate-all-templates?format=json", "application/json", TestDatabase.get().adminId);
      assertEquals(200, res.statusCode(), res.body());
      assertTrue(res.body().contains("{\"name\":\"build.xml\",\"location\":\"/" + name + "/publish/build.xml\",\"status\":\"valid\",\"errors\":[]}"), res.body());
      assertTrue(res.body().contains("{\"name\":\"build.xml\",\"location\":\"/" + name + "/export/build.xml\",\"status\":\"invalid\","
          + "\"errors\":[{\"message\":\"The default target 'publish' is not defined\"}]}"), res.body());
    } finally {
      TestDatabase.get().template(null);
      FileUtils.deleteQuietly(folder.toFile());
    }
  }

  /** @return the response to the administrator putting a file of acme's template. */
  private static HttpResponse<String> put(String location, String content) throws Exception {
    return TestServer.postBehindLicence("/api/put-project-file?group=acme&location=" + location
        + "&content=" + URLEncoder.encode(content, StandardCharsets.UTF_8), "application/xml", TestDatabase.get().adminId);
  }

  /** @return the XML the administrator gets, checking its status. */
  private static Element call(String method, String path, int status) throws Exception {
    Long admin = TestDatabase.get().adminId;
    HttpResponse<String> res = "GET".equals(method) ? TestServer.behindLicence(path, "application/xml", admin)
        : TestServer.postBehindLicence(path, "application/xml", admin);
    assertEquals(status, res.statusCode(), res.body());
    return TestServer.xml(res.body());
  }
}
