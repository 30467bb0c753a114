package com.obvavik.developer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.security.CSRF;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.service.TestServer;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Job 24, developer zone: a file of acme's template created, written, read, moved with its history
 * kept, listed and deleted by an administrator, in a folder of its own; a file uploaded through the
 * resource servlet and read back.
 */
class DeveloperZoneJobTest {

  @Test
  void projectFileLifecycle() throws Exception {
    Path webapp = TestServer.webapp();
    String name = "job-" + UUID.randomUUID(), folder = "/WEB-INF/config/template/acme/" + name;
    String a = folder + "/notes.txt", b = folder + "/moved.txt", q = "?group=acme&location=";
    owner("acme");
    try {
      call("POST", "/api/create-project-file" + q + folder, 201);
      HttpResponse<String> denied = TestServer.postBehindLicence("/api/create-project-file" + q + a, "application/xml", TestDatabase.get().memberId);
      assertEquals(403, denied.statusCode());
      assertEquals("created", call("POST", "/api/create-project-file" + q + a, 201).getAttribute("status"));
      Files.writeString(webapp.resolve(a.substring(1)), "Hello");
      Element file = call("GET", "/api/get-project-file" + q + a, 200);
      assertEquals("5", file.getAttribute("length"));
      assertEquals("true", file.getAttribute("editable"));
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
      owner(null);
      FileUtils.deleteQuietly(webapp.resolve(folder.substring(1)).toFile());
      FileUtils.deleteQuietly(webapp.resolve("WEB-INF/config/template/acme/.history/" + name).toFile());
    }
  }

  @Test
  void resourceUploadedAndReadBack() throws Exception {
    Path webapp = TestServer.webapp();
    String name = "job-" + UUID.randomUUID(), folder = "/WEB-INF/config/template/acme/" + name;
    String servlet = "/ps/servlet/com.obvavik.developer.ResourceServlet?location=", file = servlet + folder + "/notes.txt";
    CookieManager cookies = new CookieManager();
    HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).build();
    Long admin = TestDatabase.get().adminId;
    try {
      assertEquals(404, read(browser, file, admin).statusCode());
      HttpRequest.Builder upload = HttpRequest.newBuilder(TestServer.uri(servlet + folder)).header("X-File-Name", "notes.txt")
          .header(CSRF.TOKEN_HEADER, TestServer.antiCSRFToken(cookies)).POST(HttpRequest.BodyPublishers.ofString("Hello"));
      HttpResponse<String> res = TestServer.servletBehindLicence(browser, upload, admin, HttpResponse.BodyHandlers.ofString());
      assertEquals(200, res.statusCode(), res.body());
      assertTrue(res.body().contains("uploaded-resource"), res.body());
      res = read(browser, file, admin);
      assertEquals(200, res.statusCode(), res.body());
      assertEquals("Hello", res.body());
      assertEquals(403, read(HttpClient.newHttpClient(), file, TestDatabase.get().memberId).statusCode());
    } finally {
      FileUtils.deleteQuietly(webapp.resolve(folder.substring(1)).toFile());
      FileUtils.deleteQuietly(webapp.resolve("WEB-INF/config/template/acme/.history/" + name).toFile());
    }
  }

  private static HttpResponse<String> read(HttpClient client, String path, Long member) throws Exception {
    return TestServer.servletBehindLicence(client, HttpRequest.newBuilder(TestServer.uri(path)), member, HttpResponse.BodyHandlers.ofString());
  }

  /** @return the XML the administrator gets, checking its status. */
  private static Element call(String method, String path, int status) throws Exception {
    Long admin = TestDatabase.get().adminId;
    HttpResponse<String> res = "GET".equals(method) ? TestServer.behindLicence(path, "application/xml", admin)
        : TestServer.postBehindLicence(path, "application/xml", admin);
    assertEquals(status, res.statusCode(), res.body());
    return TestServer.xml(res.body());
  }

  /** Sets the template of acme. */
  private static void owner(String template) throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      DatabaseQuery.getGroupById(db, TestDatabase.get().projectId).setOwnerDirectory(template);
      tr.commit();
    }
  }
}
