package com.obvavik.display;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Job 26, thumbnails: the thumbnail servlet is reached for a document, and makes its own
 * permission check, whose licence step refuses (no test can begin behind a servlet's licence step).
 */
class ThumbnailJobTest {

  @Test
  void thumbnailOfADocument() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    HttpRequest.Builder get = HttpRequest.newBuilder(TestServer.uri("/image/thumbnail?uri=" + fixture.documentId));
    HttpResponse<byte[]> res = TestServer.servlet(HttpClient.newHttpClient(), get, fixture.memberId, HttpResponse.BodyHandlers.ofByteArray());
    // The servlet makes its own permission check, whose licence step refuses
    assertEquals(403, res.statusCode(), new String(res.body()));
  }
}
