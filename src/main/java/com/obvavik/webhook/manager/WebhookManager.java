package com.obvavik.webhook.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the events of this server to the webhooks of OAuth clients (table WEBHOOK): each event is
 * JSON posted, in the background, to the URI of the webhook's client, signed with the client's
 * webhook secret (HMAC-SHA256, header <code>X-Webhook-Signature: sha256=[hex]</code>).
 *
 * <p>Calls only go to the addresses that the global setting <code>webhookAddresses</code> names
 * (comma-separated URLs): a webhook whose client URI is not one of them is sent nothing. Each
 * webhook receives every event.
 */
public final class WebhookManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebhookManager.class);

  private static final WebhookManager INSTANCE = new WebhookManager();

  /** The addresses webhook calls may go to. */
  private static volatile Set<String> addresses = Set.of();

  /** A webhook, with what is needed to call it. */
  private record Hook(long id, String client, String uri, String secret) {
  }

  /**
   * Replaced as a whole list on reload, so a send sees either the old or the new list, never a
   * mix.
   */
  private volatile List<Hook> hooks = List.of();

  private ExecutorService sender;

  /**
   * One client serves every call; connecting may take up to 10 seconds.
   */
  private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

  private WebhookManager() {
  }

  /**
   * @return The manager
   */
  public static WebhookManager getInstance() {
    return INSTANCE;
  }

  /**
   * Reads again the settings of webhooks: the addresses calls may go to (<code>webhookAddresses</code>).
   */
  public static void updateSettings() {
    Set<String> named = new HashSet<>();
    for (String address : GlobalSettings.getString("webhookAddresses", "").split(",")) {
      if (!address.isBlank()) named.add(address.trim());
    }
    addresses = Set.copyOf(named);
  }

  /**
   * Starts the sender, without webhooks (no database).
   */
  public synchronized void start() {
    updateSettings();
    // A single thread sends every call in the order queued, so a slow webhook delays the ones
    // after it.
    if (this.sender == null) this.sender = Executors.newSingleThreadExecutor(r -> new Thread(r, "webhook-sender"));
  }

  /**
   * Starts the sender with the webhooks of the database.
   *
   * @param db The database
   * @throws QueryFailedException If the webhooks cannot be loaded
   */
  public synchronized void start(Database db) throws QueryFailedException {
    start();
    // Settings are read before hooks load, so the first event is already filtered.
    reloadEventFilters(db);
  }

  /**
   * Loads again the webhooks of the database and their clients.
   *
   * @param db The database
   * @throws QueryFailedException If they cannot be loaded
   */
  public void reloadEventFilters(Database db) throws QueryFailedException {
    List<Hook> loaded = new ArrayList<>();
    for (Client client : OAuthQuery.listAllClients(db)) {
      for (Long id : WebhookQuery.listWebhooksByClientID(db, client.getId())) {
        loaded.add(new Hook(id, client.getIdentifier(), client.getClientURI(), client.getWebhookSecret()));
      }
    }
    this.hooks = List.copyOf(loaded);
    LOGGER.info("Loaded {} webhooks", loaded.size());
  }

  /**
   * Tells the webhooks that the server has started (event "server.start").
   *
   * @param db The database
   */
  public void serverStart(Database db) {
    // The database is not used; the event goes to the hooks loaded at that time.
    send("server.start");
  }

  /**
   * Stops the sender, waiting up to 10 seconds for the calls under way.
   */
  public synchronized void stop() {
    // Stopping a sender never started, or already stopped, does nothing.
    if (this.sender == null) return;
    this.sender.shutdown();
    try {
      // Calls still running after 10 seconds are not waited for; later sends are dropped once
      // sender is null.
      this.sender.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag so callers can still see it.
      Thread.currentThread().interrupt();
    }
    this.sender = null;
  }

  /**
   * Posts an event to each webhook whose address the settings name, in the background.
   *
   * @param event The name of the event
   */
  synchronized void send(String event) {
    // Events before start or after stop are dropped, not queued.
    if (this.sender == null) return;
    for (Hook hook : this.hooks) {
      // A hook with no client URI is never called.
      if (hook.uri() == null || !addresses.contains(hook.uri())) {
        LOGGER.debug("Webhook {} not called: its address {} is not in webhookAddresses", hook.id(), hook.uri());
        continue;
      }
      this.sender.execute(() -> call(hook, event));
    }
  }

  private void call(Hook hook, String event) {
    try {
      // The linked map keeps the JSON fields in this order: event, webhook, client, timestamp.
      Map<String, Object> payload = new LinkedHashMap<>();
      payload.put("event", event);
      payload.put("webhook", hook.id());
      payload.put("client", hook.client());
      payload.put("timestamp", Instant.now().toString());
      // The signature covers this exact string, so the body sent must be these bytes.
      String body = new ObjectMapper().writeValueAsString(payload);
      HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(hook.uri())).timeout(Duration.ofSeconds(30))
          .header("Content-Type", "application/json").header("X-Webhook-Event", event)
          .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
      // Without a client secret the call goes out unsigned.
      if (hook.secret() != null) req.header("X-Webhook-Signature", "sha256=" + sign(hook.secret(), body));
      HttpResponse<Void> res = this.http.send(req.build(), HttpResponse.BodyHandlers.discarding());
      // Every status is only logged; none is retried.
      LOGGER.info("Webhook {} event {}: HTTP {}", hook.id(), event, res.statusCode());
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    } catch (IOException | RuntimeException ex) {
      // Failures are only logged, so the sender thread keeps serving later events.
      LOGGER.warn("Webhook {} event {} failed: {}", hook.id(), event, ex.getMessage());
    }
  }

  private static String sign(String secret, String body) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      // The hex digest is lowercase.
      return HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException ex) {
      // Every Java platform must provide HmacSHA256, so this only fails on a broken runtime.
      throw new IllegalStateException("HMAC-SHA256 is not available", ex);
    }
  }
}
