/*
 * Relays fragment editing events among the editors of one URI over WebSocket. Opening
 * /ws/uris/{uriid} parses the id, checks that the member may edit that URI, and subscribes the
 * connection to the URI's editing channel; uriid and channelId are set only after that check
 * passes. Each incoming JSON message is stamped with the connection's URI and member, parsed into
 * a FragmentEditingEvent and posted to every subscriber of the channel, the sender included.
 * Closing or a failed asynchronous send unsubscribes the connection, and the channel is dropped
 * once empty.
 */
package com.obvavik.ws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a WebSocket endpoint.
 */
@ServerEndpoint(value = "/ws/uris/{uriid}", configurator = com.obvavik.ws.EndpointConfigurator.class)
public class URIEndpoint extends Endpoint {

  private static final Logger LOGGER = LoggerFactory.getLogger(URIEndpoint.class);

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Stays null until onOpen succeeds; ChannelManager.unsubscribe ignores a null id, so closing a
   * connection that never subscribed does nothing.
   */
  private ChannelId channelId = null;

  private long uriid = -1L;

  /**
   * Open a new connection and open a channel of events for this URI.
   *
   * @param session The session that just opened.
   * @param param   The URI ID.
   */
  @OnOpen
  public void onOpen(Session session, @PathParam("uriid") String param){
    LOGGER.debug("Open Sub#{}", this.getConnectionId());
    setSession(session);
    try {
      // For /ws/uris/42 this gives 42; a non-numeric value such as "abc" throws
      // NumberFormatException, an IllegalArgumentException, which closes the session with
      // BAD_REQUEST.
      long uriid = Long.parseLong(param);
      if (!hasEditPermission(uriid)) {
        // This close also covers a database error, the one false path where hasEditPermission
        // leaves the session open.
        closeSilently(session, new CloseReason(UNAUTHORIZED, "No permission URI ID"));
        return;
      }
      // Reuses the ChannelId instance of an already registered channel for this URI, otherwise a
      // new one.
      ChannelId id = ChannelManager.get().getId(Channel.Type.URI_EDITING, uriid);
      this.uriid = uriid;
      this.channelId = id;
      ChannelManager.get().registerAndSubscribe(id, new Subscriber<Endpoint>(this));
      LOGGER.debug("Created subscriber {} for channel {}", this.getConnectionId(), id);
    } catch (IllegalArgumentException ex) {
      closeSilently(session, new CloseReason(Endpoint.BAD_REQUEST, "Invalid URI ID"));
    } catch (Exception ex) {
      LOGGER.error("Error opening Sub#{}: {}", this.getConnectionId(), ex.getMessage(), ex);
    }
  }

  @OnClose
  public void end(CloseReason reason){
    try {
      LOGGER.debug("Close Sub#{} ({}) due to {}", this.getConnectionId(), this.getUsername(), reason);
      ChannelManager.get().unsubscribe(this.channelId, this.getConnectionId());
    } catch (Exception ex) {
      LOGGER.error("Error closing Sub#{}: {}", this.getConnectionId(), ex.getMessage(), ex);
    }
  }

  @OnMessage
  public void incoming(String message){
    try {
      LOGGER.debug("Incoming Sub#{} ({}): {}", this.getConnectionId(), this.getUsername(), message);
      JsonNode node = MAPPER.readTree(message);
      if (node instanceof ObjectNode) {
        ObjectNode fields = (ObjectNode) node;
        // Overwrites any client-supplied uriid, authorid and author with this connection's values;
        // a message that is valid JSON but not an object is passed on unchanged.
        fields.put("uriid", this.uriid);
        fields.put("authorid", this.getMemberId());
        fields.put("author", this.getUsername());
      }
      // parse returns null when reading fails with an IOException, and then nothing is posted.
      FragmentEditingEvent event = FragmentEditingEvent.parse(node.toString());
      if (event != null) {
        // Now publish this event
        ChannelManager.get().post(this.channelId, event);
      }
    } catch (Exception ex) {
      LOGGER.warn("Error Sub#{}: Unable to parse message", this.getConnectionId(), ex);
    }
  }

  @OnError
  public void onError(Throwable t){
    if (t.getMessage() != null)
      LOGGER.warn("Error Sub#{}: {}", this.getConnectionId(), t.getMessage());
  }

  @Override
  public synchronized void post(JsonMessage message) {
    LOGGER.debug("Post Sub#{} ({}): {}", this.getConnectionId(), this.getUsername(), message);
    sendAsync(message, () -> {
        ChannelManager.get().unsubscribe(this.channelId, this.getConnectionId());
    });
  }

  /**
   * Returns true only when the member id is set, the URI exists and EditURICheck passes; each
   * other outcome closes the session with UNAUTHORIZED, BAD_REQUEST or FORBIDDEN, except a
   * database error, which is only logged.
   */
  private boolean hasEditPermission(long uriid) throws IOException {
    Long memberId = this.getMemberId();
    if (memberId == null) {
      this.close(Endpoint.UNAUTHORIZED, "Unauthorized");
      return false;
    }
    try (Database db = Database.open()) {
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri == null) {
        this.close(Endpoint.BAD_REQUEST, "Invalid URI ID");
        return false;
      }
      UserDetails userdetails = new UserDetailsManager().get(db, memberId);
      Permissions perm = new Permissions();
      if (PermissionManager.check(memberId, userdetails, db, perm, new EditURICheck(uri))) {
        return true;
      }
      this.close(Endpoint.FORBIDDEN, "Forbidden");
      return false;
    } catch (DatabaseException ex) {
      LOGGER.error("Database error", ex);
      return false;
    }
  }

  private void closeSilently(Session session, CloseReason reason) {
    try {
      LOGGER.debug("Closing Sub#{}: {}", this.getConnectionId(), reason);
      session.close(reason);
    } catch (Exception ex) {
      LOGGER.error("Error closing Sub#{}: {}", this.getConnectionId(), ex.getMessage(), ex);
    }
  }

}
