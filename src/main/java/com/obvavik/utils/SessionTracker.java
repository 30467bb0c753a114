package com.obvavik.utils;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import net.sf.ehcache.util.concurrent.ConcurrentHashMap;

/**
 * Session tracker.
 *
 */
public final class SessionTracker {

  /**
   * Keys are hashes of session IDs, so the real IDs are not kept in the map.
   */
  private final static Map<String, TrackedSession> trackedSessions = new ConcurrentHashMap<>();

  private SessionTracker() {
  }

  /**
   * Listen for sessions where a {@code ps-username} attribute is set.
   *
   */
  public static class Listener implements HttpSessionAttributeListener {

    @Override
    public void attributeAdded(HttpSessionBindingEvent event) {
      if ("ps-username".equals(event.getName())) {
        HttpSession session = event.getSession();
        String username = event.getValue().toString();
        // A later ps-username change lands in attributeReplaced, which does nothing, so the stored
        // username stays as it was first set.
        trackedSessions.put(asKey(session.getId()), new TrackedSession(username, session.getCreationTime(), session.getMaxInactiveInterval()));
      }
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent event) {
      if ("ps-username".equals(event.getName())) {
        HttpSession session = event.getSession();
        trackedSessions.remove(asKey(session.getId()));
      }
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent event) {
      // Nothing to do
    }

    /**
     * Create a non-reversible key from the session id.
     *
     * @param sessionId The session id
     *
     * @return a key to use in a map.
     */
    private static String asKey(String sessionId) {
      // create a unique key from something the client can't see
      try {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return Base64.getEncoder().encodeToString(md.digest(sessionId.getBytes(StandardCharsets.UTF_8)));
      } catch (NoSuchAlgorithmException ex) {
        // Falls back to the raw ID if SHA-256 is not available.
        return sessionId;
      }
    }

  }

  public static Collection<TrackedSession> getTrackedSessions() {
    // A live view of the map that reflects later additions and removals.
    return trackedSessions.values();
  }

  /**
   * Basic information about a tracked session.
   *
   */
  public static class TrackedSession implements Serializable {

    private final String username;
    private final long since;
    private final int timeout;

    /**
     * Creates a new tracked session.
     *
     * @param username The username associated with the session
     * @param since    The session start time
     * @param timeout  The number of seconds before timeout
     */
    TrackedSession(String username, long since, int timeout) {
      this.username = username;
      this.since = since;
      this.timeout = timeout;
    }

    /**
     * @return the username assigned to the session.
     */
    public String username() {
      return this.username;
    }

    /**
     * @return the epoch (in milli-seconds) when the session was created.
     */
    public long since() {
      return this.since;
    }

    /**
     * @return The number of seconds before the session expires.
     */
    public int timeout() {
      return this.timeout;
    }

  }

}
