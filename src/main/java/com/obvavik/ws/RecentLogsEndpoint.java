/*
 * Streams recent log messages over a WebSocket to members who hold the system administration
 * permission. On open the session is stored and checked, then the connection is subscribed to the
 * shared recent-logs channel under its connection id; on close, or when an asynchronous send
 * fails, it is unsubscribed by that same id. The member id comes from the handshake user
 * properties that EndpointConfigurator copies from the HTTP session.
 */
package com.obvavik.ws;

import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServerEndpoint(value="/ws/logs/recent", configurator = com.obvavik.ws.EndpointConfigurator.class)
public class RecentLogsEndpoint extends Endpoint {

  private static final Logger LOGGER = LoggerFactory.getLogger(RecentLogsEndpoint.class);

  /**
   * Open a new connection and subscribe it to the recent logs channel.
   *
   * @param session The session that just opened
   */
  @OnOpen
  public void onOpen(Session session){
    try {
      LOGGER.debug("Open Sub#{}", this.getConnectionId());
      setSession(session);

      // A failed check has already closed the session with UNAUTHORIZED or FORBIDDEN, except on a
      // database error, where it returns false and the session stays open without a subscription.
      if (!hasAdminPermission()) return;

      ChannelManager.get().registerAndSubscribe(ChannelId.RECENT_LOGS, new Subscriber<Endpoint>(this));
      LOGGER.debug("Created subscriber {} for channel {}", this.getConnectionId(), ChannelId.RECENT_LOGS);
    } catch (Exception ex) {
      LOGGER.error("Error opening Sub#{}: {}", this.getConnectionId(), ex.getMessage(), ex);
    }
  }

  @OnClose
  public void end(CloseReason reason){
    try {
      LOGGER.debug("Close Sub#{} ({}) due to {}", this.getConnectionId(), this.getUsername(), reason);
      ChannelManager.get().unsubscribe(ChannelId.RECENT_LOGS, this.getConnectionId());
    } catch (Exception ex) {
      LOGGER.error("Error closing Sub#{}: {}", this.getConnectionId(), ex.getMessage(), ex);
    }
  }

  @OnError
  public void onError(Throwable t){
    LOGGER.error("Error Sub#{} ({}): {}", this.getConnectionId(), this.getUsername(), t.getMessage(), t);
  }

  @Override
  public synchronized void post(JsonMessage message) {
    LOGGER.debug("Post Sub#{} ({}): {}", this.getConnectionId(), this.getUsername(), message);
    sendAsync(message, () -> {
        ChannelManager.get().unsubscribe(ChannelId.RECENT_LOGS, this.getConnectionId());
    });
  }

  private boolean hasAdminPermission() throws IOException {
    Long memberId = this.getMemberId();
    if (memberId == null) {
      this.close(Endpoint.UNAUTHORIZED, "Unauthorized");
      return false;
    }

    try (Database db = Database.open()) {
      UserDetails userdetails = new UserDetailsManager().get(db, memberId);
      if (PermissionManager.check(memberId, userdetails, db, new Permissions(), new AdminSystemCheck())) {
        return true;
      }
      this.close(Endpoint.FORBIDDEN, "Forbidden");
      return false;
    } catch (DatabaseException ex) {
      LOGGER.error("Database error", ex);
      return false;
    }
  }

}
