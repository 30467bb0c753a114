package com.obvavik.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Job 26, thumbnails: a member of the project gets the thumbnail of its document, which has no
 * cover image.
 */
class ThumbnailJobTest {

  @Test
  void thumbnailOfADocument() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    HttpRequest.Builder get = HttpRequest.newBuilder(TestServer.uri("/image/thumbnail?uri=" + fixture.documentId));
    HttpResponse<byte[]> res = TestServer.servletBehindLicence(HttpClient.newHttpClient(), get, fixture.memberId, HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, res.statusCode(), new String(res.body()));
    assertTrue(res.headers().firstValue("Content-Type").orElse("").startsWith("image/"), res.headers().toString());
    assertTrue(res.body().length > 0);
  }
}
