package com.obvavik.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Job 26, thumbnails: a PSML document without cover gets the PSML cover with its title.
 */
class ThumbnailJobTest {

  @Test
  void thumbnailsOfDocuments() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    HttpResponse<byte[]> res = thumbnail(fixture.documentId);
    assertEquals(200, res.statusCode());
    String svg = new String(res.body(), StandardCharsets.UTF_8);
    assertTrue(svg.contains("aria-label=\"PSML document\"") && svg.contains(">doc</tspan>"), svg);
  }

  private static HttpResponse<byte[]> thumbnail(long uri) throws Exception {
    HttpRequest.Builder get = HttpRequest.newBuilder(TestServer.uri("/image/thumbnail?uri=" + uri));
    return TestServer.servlet(HttpClient.newHttpClient(), get, TestDatabase.get().memberId, HttpResponse.BodyHandlers.ofByteArray());
  }
}
