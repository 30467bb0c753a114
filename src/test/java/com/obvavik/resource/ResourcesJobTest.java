package com.obvavik.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Job 27, resources: a template's style file is served as a web file of the template; the
 * template's other files are not.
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
}
