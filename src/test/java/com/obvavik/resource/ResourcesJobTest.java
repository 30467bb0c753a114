package com.obvavik.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.obvavik.base.security.CSRF;
import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;
import com.obvavik.utils.MemberTempFiles;

import java.io.File;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Job 27, resources: a template's style file is served as a web file of the template, the
 * template's other files are not; a member's own file is served to the member once; a file put in
 * a template through the developer resource servlet is read back as it was, and not put again
 * without overwrite.
 */
class ResourcesJobTest {

  @Test
  void templateStyleFile() throws Exception {
    Path webapp = TestServer.webapp();
    String name = "job-" + UUID.randomUUID();
    Path style = Files.createDirectories(webapp.resolve("WEB-INF/config/template/" + name + "/style"));
    Files.writeString(style.resolve("site.css"), "body { color: navy }");
    Files.writeString(style.resolve("notes.txt"), "not for the web");
    try {
      HttpResponse<String> res = TestServer.get("/woconfig/" + name + "/site.css", "text/css");
      assertEquals(200, res.statusCode(), res.body());
      assertEquals("body { color: navy }", res.body());
      assertEquals("text/css", res.headers().firstValue("Content-Type").orElse("").replaceAll(";.*", ""));
      assertEquals(404, TestServer.get("/woconfig/" + name + "/notes.txt", "text/plain").statusCode());
    } finally {
      FileUtils.deleteQuietly(style.getParent().toFile());
    }
  }

  @Test
  void memberResource() throws Exception {
    TestServer.webapp();
    Long jsmith = TestDatabase.get().memberId;
    File report = new File(MemberTempFiles.getTempFolder(jsmith, "acme"), "report-" + UUID.randomUUID() + ".txt");
    Files.writeString(report.toPath(), "Usage report");
    HttpRequest.Builder get = HttpRequest.newBuilder(TestServer.uri("/ps/member-resource/acme/" + report.getName()));
    HttpResponse<String> res = TestServer.servlet(HttpClient.newHttpClient(), get, jsmith, HttpResponse.BodyHandlers.ofString());
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("Usage report", res.body());
    // The member's file is served once: deleted once written
    for (int i = 0; i < 100 && report.exists(); i++) Thread.sleep(20);
    assertFalse(report.exists());
  }

  @Test
  void developerPutAndGet() throws Exception {
    Path webapp = TestServer.webapp();
    String name = "job-" + UUID.randomUUID(), folder = "/WEB-INF/config/template/acme/" + name;
    byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, 10, 13};
    CookieManager cookies = new CookieManager();
    HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).build();
    try {
      // Not there yet (the session starts, whose anti-CSRF token the puts carry)
      assertEquals(404, developer(browser, folder + "/logo.png", null, cookies).statusCode());
      HttpResponse<byte[]> res = developer(browser, folder, bytes, cookies);
      assertEquals(200, res.statusCode(), new String(res.body()));
      res = developer(browser, folder + "/logo.png", null, cookies);
      assertEquals(200, res.statusCode());
      assertArrayEquals(bytes, res.body());
      // Without overwrite, the file stays
      assertEquals(409, developer(browser, folder, new byte[] {1}, cookies).statusCode());
      // A text file in windows-1252 is sent whole, as UTF-8
      Files.write(webapp.resolve(folder.substring(1) + "/cafe.txt"), "café".getBytes(StandardCharsets.ISO_8859_1));
      res = developer(browser, folder + "/cafe.txt", null, cookies);
      assertEquals("café", new String(res.body(), StandardCharsets.UTF_8));
    } finally {
      FileUtils.deleteQuietly(webapp.resolve(folder.substring(1)).toFile());
      FileUtils.deleteQuietly(webapp.resolve("WEB-INF/config/template/acme/.history/" + name).toFile());
    }
  }

  /** @return the administrator's GET of a location through the developer resource servlet, or PUT of logo.png there. */
  private static HttpResponse<byte[]> developer(HttpClient browser, String location, byte[] put, CookieManager cookies) throws Exception {
    HttpRequest.Builder req = HttpRequest.newBuilder(TestServer.uri("/ps/servlet/com.obvavik.developer.ResourceServlet?location=" + location));
    if (put != null) req.header(CSRF.TOKEN_HEADER, TestServer.antiCSRFToken(cookies)).header("X-File-Name", "logo.png").PUT(HttpRequest.BodyPublishers.ofByteArray(put));
    return TestServer.servlet(browser, req, TestDatabase.get().adminId, HttpResponse.BodyHandlers.ofByteArray());
  }
}
