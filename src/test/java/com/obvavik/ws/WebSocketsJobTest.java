package com.obvavik.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Job 33, websockets: the endpoints know the member logged in through Login from the session, and
 * check a document before their own permission check, whose licence step refuses (no test can
 * begin behind it): anonymous is closed as unauthorized, a missing document as a bad request, the
 * member as forbidden.
 */
class WebSocketsJobTest {

  /** @return The close code of a connection to the path */
  private static int closed(HttpClient client, String path) throws Exception {
    CompletableFuture<Integer> code = new CompletableFuture<>();
    URI ws = URI.create(TestServer.uri(path).toString().replaceFirst("^http", "ws"));
    client.newWebSocketBuilder().buildAsync(ws, new WebSocket.Listener() {
      @Override
      public CompletionStage<?> onClose(WebSocket socket, int status, String reason) {
        code.complete(status);
        return null;
      }

      @Override
      public void onError(WebSocket socket, Throwable error) {
        code.completeExceptionally(error);
      }
    }).get(10, TimeUnit.SECONDS);
    return code.get(10, TimeUnit.SECONDS);
  }

  @Test
  void endpointsKnowTheMemberAndCheck() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    assertEquals(4001, closed(HttpClient.newHttpClient(), "/ws/logs/recent"));
    HttpClient member = TestServer.loginNewMember("ws-" + UUID.randomUUID().toString().substring(0, 8)).getValue();
    assertEquals(4003, closed(member, "/ws/logs/recent"));
    assertEquals(4000, closed(member, "/ws/uris/999999999"));
    assertEquals(4003, closed(member, "/ws/uris/" + fixture.documentId));
  }
}
