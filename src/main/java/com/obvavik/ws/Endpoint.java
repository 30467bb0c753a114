package com.obvavik.ws;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.websocket.CloseReason;
import javax.websocket.Session;

/**
 * Represents a WebSocket endpoint.
 */
public abstract class Endpoint {

  /** Connection Ids */
  private static final AtomicLong CONNECTION_IDS = new AtomicLong(1L);

  /** The connection id */
  private final long connectionId = CONNECTION_IDS.getAndIncrement();

  /**
   * IDs come from a shared counter starting at 1, so each endpoint instance gets a distinct ID
   * that also serves as its subscriber key.
   */
  public long getConnectionId() {
    return this.connectionId;
  }

  /**
   * Application close codes in the 4000-4999 range.
   */
  public static final CloseReason.CloseCode BAD_REQUEST   = CloseReason.CloseCodes.getCloseCode(4000);
  public static final CloseReason.CloseCode UNAUTHORIZED  = CloseReason.CloseCodes.getCloseCode(4001);
  public static final CloseReason.CloseCode FORBIDDEN     = CloseReason.CloseCodes.getCloseCode(4003);

  private Session session;

  /**
   * @return The websocket session.
   */
  public Session getSession() {
    return this.session;
  }

  /**
   * @return The ID of the member (user session attribute) or null if not set
   */
  public Long getMemberId() {
    Map<String, Object> userProperties = this.session.getUserProperties();
    Object memberId = userProperties.get("ps-memberid");
    // Stored by EndpointConfigurator as a Long; returns null when the handshake had no logged-in
    // user.
    return memberId != null? (Long)memberId : null;
  }

  /**
   * @return The username (user session attribute) or null if not set
   */
  public String getUsername() {
    Map<String, Object> userProperties = session.getUserProperties();
    Object username = userProperties.get("ps-username");
    return username != null ? username.toString() : null;
  }

  /**
   * Sets the websocket session.
   *
   * @param session The websocket session.
   */
  public void setSession(Session session) {
    this.session = session;
  }

  /**
   * Closes the session with the specified reason.
   *
   * @param code   the closing code
   * @param reason the reason as text
   */
  public void close(CloseReason.CloseCode code, String reason) throws IOException {
    this.session.close(new CloseReason(code, reason));
  }

  /**
   * Posts a message on this registration.
   * Override this to filter events specific to a registration.
   *
   * @param message The message to send.
   */
  public abstract void post(JsonMessage message);

  /**
   * Try to send message, and return true if success, false if error.
   *
   * @param message The message to send.
   *
   * @return true of the message was sent; false otherwise
   */
  protected final boolean send(JsonMessage message) {
    // On a failed send the session is closed and false returned; a closed session returns false
    // without trying.
    boolean sent = false;
    if (this.session.isOpen()) {
      try {
        this.session.getBasicRemote().sendText(message.toString());
        sent = true;
      } catch (Exception ex) {
        closeSilently();
      }
    }
    return sent;
  }

  /**
   * Try to send message asynchronously. On error, the returned handler can be
   * called to react to the error.
   *
   * @param message The message to send.
   * @param handler The handler temporarily mapped to this message to
   *                react to any error
   */
  protected final void sendAsync(JsonMessage message, UnsentHandler handler) {
    try {
      if (this.session.isOpen()) {
        // Completion failures are reported through the handler; exceptions thrown while starting
        // the send close the session instead and the handler is not called.
        this.session.getAsyncRemote().sendText(message.toString(), result -> {
          if (!result.isOK()) handler.onError();
        });
      } else {
        handler.onError();
      }
    } catch (Exception ex) {
      // If error, we quietly close
      closeSilently();
    }
  }

  private void closeSilently() {
    try {
      this.session.close();
    } catch (IOException ex) {
      // Ignore errors
    }
  }

  /**
   * Callback run when an asynchronous send fails or the session is already closed.
   */
  interface UnsentHandler {
    void onError();
  }

}
