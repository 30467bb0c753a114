package com.obvavik.uri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.obvavik.base.rule.LocatorRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.service.TestServer;
import com.sun.net.httpserver.HttpServer;

/**
 * Job 14, external URIs: an administrator creates two from pages served on localhost by the test
 * (their title fetched from the page), edits one and reads both back; URLs refused.
 */
class ExternalURIsJobTest {

  private static HttpServer pages;

  private static final List<Long> CREATED = new ArrayList<>();

  /** The pages: "/[name].html" has the title "Page [name]". */
  @BeforeAll
  static void servePages() throws Exception {
    pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    pages.createContext("/", ex -> {
      String name = ex.getRequestURI().getPath().replaceAll("^/|\\.html$", "");
      byte[] html = ("<html><head><title>Page " + name + "</title></head><body>" + name + "</body></html>").getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
      ex.sendResponseHeaders(200, html.length);
      ex.getResponseBody().write(html);
      ex.close();
    });
    pages.start();
  }

  /** Deletes the URIs made, their history and host, which other tests do not expect. */
  @AfterAll
  static void deleteURIs() throws Exception {
    pages.stop(0);
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      for (Long id : CREATED) {
        URI uri = DatabaseQuery.getURIById(db, id);
        LocatorRule.deleteLocator(db, uri, LocatorRule.getLocatorByURIFragment(db, uri, "default"));
        uri.delete(db);
      }
      DatabaseQuery.getHostByName(db, "127.0.0.1").delete(db);
      tr.commit();
    }
  }

  private static String page(String name) {
    return "http://127.0.0.1:" + pages.getAddress().getPort() + "/" + name + ".html";
  }

  private static Element uri(HttpResponse<String> res, int status) throws Exception {
    assertEquals(status, res.statusCode(), res.body());
    return (Element) TestServer.xml(res.body()).getElementsByTagName("externaluri").item(0);
  }

  /** @return the URI created from the parameters */
  private static Element create(String parameters) throws Exception {
    Element uri = uri(TestServer.postBehindLicence("/api/create-external-uri?" + parameters, "application/xml", TestDatabase.get().adminId), 201);
    CREATED.add(Long.valueOf(uri.getAttribute("id")));
    return uri;
  }

  /** Asserts the error of a creation refused. */
  private static void refused(String url, int status, String error) throws Exception {
    HttpResponse<String> res = TestServer.postBehindLicence("/api/create-external-uri?url=" + url, "application/xml", TestDatabase.get().adminId);
    assertEquals(status, res.statusCode(), res.body());
    assertEquals(error, TestServer.xml(res.body()).getAttribute("id"), res.body());
  }

  @Test
  void createEditAndReadBack() throws Exception {
    Long admin = TestDatabase.get().adminId;
    Element one = create("url=" + page("one"));
    Element two = create("title=Second&url=" + page("two"));
    assertEquals("Page one", one.getAttribute("title"));
    // The administrator may edit all URLs: the title given names it, not the page's
    assertEquals("Second", two.getAttribute("title"));
    assertEquals("text/html", one.getAttribute("type"));
    String edit = "/api/edit-external-uri?uri=" + one.getAttribute("id") + "&title=First&description=The+first";
    assertEquals("First", uri(TestServer.postBehindLicence(edit, "application/xml", admin), 200).getAttribute("title"));

    Element first = TestServer.xml(TestServer.behindLicence("/api/get-external-uri?uri=" + one.getAttribute("id"), "application/xml", admin).body());
    assertEquals("First", first.getAttribute("title"));
    assertEquals("The first", first.getAttribute("description"));
    Element second = TestServer.xml(TestServer.behindLicence("/api/get-external-uri?uri=" + two.getAttribute("id"), "application/xml", admin).body());
    assertEquals("Second", second.getAttribute("title"));
    assertEquals("127.0.0.1", second.getAttribute("host"));
  }

  @Test
  void editKeepsTheFolderStatus() throws Exception {
    Long id = Long.valueOf(create("url=" + page("four")).getAttribute("id"));
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      DatabaseQuery.getURIById(db, id).setFolder(Boolean.TRUE);
      tr.commit();
    }
    uri(TestServer.postBehindLicence("/api/edit-external-uri?uri=" + id + "&title=Fourth", "application/xml", TestDatabase.get().adminId), 200);
    try (Database db = Database.open()) {
      assertTrue(DatabaseQuery.getURIById(db, id).isFolder());
    }
  }

  @Test
  void refusedURLs() throws Exception {
    refused("http://", 400, "0x3002");
    // A URL of this server (the fixture's host) is not external
    refused("http://" + TestDatabase.HOST + "/ps/acme/a.html", 403, "0x0002");
    // A URL that has a URI already
    create("url=" + page("three"));
    refused(page("three"), 400, "0x3003");
  }
}
