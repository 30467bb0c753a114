package com.obvavik.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;
import com.obvavik.utils.MemberTempFiles;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Job 27, resources: a template's style file is served as a web file of the template, the
 * template's other files are not; a member's own file is kept from the member by the servlet's
 * licence step.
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
    HttpClient client = HttpClient.newHttpClient();
    // The servlet makes its own permission check, whose licence step refuses: the file stays
    HttpResponse<String> res = TestServer.servlet(client, get, jsmith, HttpResponse.BodyHandlers.ofString());
    assertEquals(403, res.statusCode(), res.body());
    assertTrue(res.body().contains("0x0100") && report.exists(), res.body());
  }
}
