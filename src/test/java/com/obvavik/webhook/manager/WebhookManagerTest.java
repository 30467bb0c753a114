package com.obvavik.webhook.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.oauth.Client;
import com.sun.net.httpserver.HttpServer;

/**
 * Webhooks: the server start event is posted, signed, to the webhooks whose address the settings
 * name, and to no other.
 */
class WebhookManagerTest {

  private static final String SECRET = "a-webhook-secret-of-24-characters";

  @Test
  void serverStartOnlyToNamedAddresses() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    Map<String, String> received = new ConcurrentHashMap<>();
    CountDownLatch latch = new CountDownLatch(1);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      received.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("X-Webhook-Signature") + " " + body);
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
      latch.countDown();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    List<Long> clients = List.of(client(fixture, base + "/named"), client(fixture, base + "/other"));
    Settings.set(SettingsFile.GLOBAL, "webhookAddresses", "https://elsewhere.example/hook, " + base + "/named");
    WebhookManager manager = WebhookManager.getInstance();
    try (Database db = Database.open()) {
      manager.start(db);
      manager.serverStart(db);
      assertTrue(latch.await(10, TimeUnit.SECONDS));
      manager.stop();
      assertEquals(1, received.size(), received.toString());
      String[] call = received.get("/named").split(" ", 2);
      assertTrue(call[1].startsWith("{\"event\":\"server.start\""), call[1]);
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      assertEquals("sha256=" + HexFormat.of().formatHex(mac.doFinal(call[1].getBytes(StandardCharsets.UTF_8))), call[0]);
    } finally {
      manager.stop();
      server.stop(0);
      Settings.remove(SettingsFile.GLOBAL, "webhookAddresses");
      try (Connection con = fixture.connect()) {
        for (String table : new String[] {"WEBHOOK", "OAUTH_CLIENT"}) {
          try (PreparedStatement s = con.prepareStatement("DELETE FROM " + table + " WHERE ClientID = ?")) {
            for (Long id : clients) {
              s.setLong(1, id);
              s.executeUpdate();
            }
          }
        }
      }
    }
  }

  /** A client with that URI and one webhook. */
  private static Long client(TestDatabase fixture, String uri) throws Exception {
    Long id;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Client client = Client.create(db);
      client.setName("webhooks " + uri);
      client.setClientURI(uri);
      client.setWebhookSecret(SECRET);
      client.setGrant(GrantType.client_credentials);
      id = client.insert(db).getId();
      tr.commit();
    }
    try (Connection con = fixture.connect();
        PreparedStatement s = con.prepareStatement("INSERT INTO WEBHOOK (ClientID) VALUES (?)")) {
      s.setLong(1, id);
      s.executeUpdate();
    }
    return id;
  }
}
