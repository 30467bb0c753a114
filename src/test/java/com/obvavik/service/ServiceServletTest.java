package com.obvavik.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.common.properties.Settings;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The service dispatcher over HTTP, joined to the generators by the web application's web.xml and
 * services.xml: an embedded Jetty serves a copy of its WEB-INF, with a manifest giving the version.
 */
class ServiceServletTest {

  private static final String VERSION = "6.20-test";

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  private static Server server;

  private static URI base;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    Path webapp = Path.of(System.getProperty("obvavik.webapp", "src/main/webapp"));
    try (Stream<Path> files = Files.walk(webapp.resolve("WEB-INF"))) {
      for (Path f : (Iterable<Path>) files::iterator) {
        Path to = dir.resolve(webapp.relativize(f).toString());
        if (Files.isDirectory(f)) Files.createDirectories(to);
        else Files.copy(f, to);
      }
    }
    Files.createDirectories(dir.resolve("META-INF"));
    Files.writeString(dir.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nImplementation-Version: " + VERSION + "\n\n");
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext context = new WebAppContext(dir.toString(), "/");
    context.setParentLoaderPriority(true);
    context.setThrowUnavailableOnStartupException(true);
    // Loads the settings and the version, as the start-up listener does
    context.addEventListener(new ServletContextListener() {
      @Override
      public void contextInitialized(ServletContextEvent event) {
        Settings.init(event.getServletContext(), true);
      }
    });
    server.setHandler(context);
    server.start();
    base = server.getURI();
  }

  @AfterAll
  static void stop() throws Exception {
    if (server != null) server.stop();
  }

  @Test
  void getVersionAsXmlAndJson() throws Exception {
    HttpResponse<String> xml = get("/api/get-version", "application/xml");
    assertEquals(200, xml.statusCode());
    assertTrue(xml.headers().firstValue("Content-Type").orElse("").startsWith("application/xml"));
    Element version = xml(xml.body());
    assertEquals("version", version.getTagName());
    assertEquals(VERSION, version.getAttribute("string"));
    assertEquals("6", version.getAttribute("major"));
    assertEquals("20", version.getAttribute("build"));

    HttpResponse<String> json = get("/api/get-version", "application/json");
    assertEquals(200, json.statusCode());
    assertTrue(json.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
    JsonNode v = new ObjectMapper().readTree(json.body()).path("version");
    assertEquals(VERSION, v.path("string").asText());
    assertEquals(6, v.path("major").asInt());
    assertEquals(20, v.path("build").asInt());
  }

  @Test
  void licenceRefusesServicesWithAPermissionCheck() throws Exception {
    // About has an administrator check: without a valid licence the licence step refuses it
    HttpResponse<String> xml = get("/api/about", "application/xml");
    assertEquals(403, xml.statusCode());
    Element error = xml(xml.body());
    assertEquals("error", error.getTagName());
    assertEquals("0x0100", error.getAttribute("id"));

    HttpResponse<String> json = get("/api/about", "application/json");
    assertEquals(403, json.statusCode());
    JsonNode e = new ObjectMapper().readTree(json.body());
    assertEquals("0x0100", e.path("id").asText());
    assertEquals(403, e.path("httpCode").asInt());
  }

  private static HttpResponse<String> get(String path, String accept) throws Exception {
    HttpRequest req = HttpRequest.newBuilder(base.resolve(path)).header("Accept", accept).GET().build();
    return CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
  }

  private static Element xml(String body) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
  }
}
