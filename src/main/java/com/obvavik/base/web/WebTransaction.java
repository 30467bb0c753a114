package com.obvavik.base.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * Values that a named exchange of several requests (a login, for example) keeps in the session
 * between its requests.
 */
public final class WebTransaction {

  /** The values of the transaction, held by the session. */
  private final Map<String, Object> values;

  /**
   * Opens the transaction of that name in the session, creating it if it is not there yet.
   *
   * @param session The session.
   * @param name    The name of the transaction.
   * @param reset   <code>true</code> to start afresh, dropping the values already kept.
   */
  @SuppressWarnings("unchecked")
  public WebTransaction(HttpSession session, String name, boolean reset) {
    // Prefixed with the class name so transactions cannot clash with other session attributes:
    // "login" is kept under "com.obvavik.base.web.WebTransaction.login".
    String key = WebTransaction.class.getName() + '.' + name;
    // Reading and creating happen under one lock, so two requests locking the same session object
    // share one map.
    synchronized (session) {
      Object current = session.getAttribute(key);
      // Any value other than a Map under the key is replaced.
      if (reset || !(current instanceof Map)) {
        // Concurrent, as requests of one session can run at the same time; it refuses null names
        // and values.
        current = new ConcurrentHashMap<String, Object>();
        session.setAttribute(key, current);
      }
      // Holds the session's map itself; after another reset this instance keeps the old map.
      this.values = (Map<String, Object>) current;
    }
  }

  /**
   * @param name The name of the value.
   * @return The value kept, or <code>null</code>.
   */
  public Object get(String name) {
    return this.values.get(name);
  }

  /**
   * Forgets a value.
   *
   * @param name The name of the value.
   */
  public void remove(String name) {
    this.values.remove(name);
  }

}
