package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Host;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Defences against cross-site request forgery: the anti-CSRF token of the session, sent back by
 * the pages of this server, and the origin of the request.
 */
public final class CSRF {

  /** The parameter holding the anti-CSRF token. */
  public static final String TOKEN_PARAMETER = "anti-csrf-token";

  /** The header holding the anti-CSRF token. */
  public static final String TOKEN_HEADER = "X-Anti-CSRF-Token";

  private CSRF() {
  }

  /**
   * @param session The session, may be <code>null</code>.
   * @return The anti-CSRF token of the session, empty without a session.
   */
  public static String getAntiCSRFToken(HttpSession session) {
    // The empty token never passes, since validation refuses a request without a session.
    return session == null ? "" : AntiCSRFToken.generateToken(session.getId());
  }

  /**
   * Checks that the request sends the anti-CSRF token of its session, in the header
   * {@value #TOKEN_HEADER} or the parameter {@value #TOKEN_PARAMETER}.
   *
   * @param req The request.
   * @return <code>true</code> if it does; <code>false</code> without a session or a matching token.
   */
  public static boolean validateAntiCSRFToken(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    String token = req.getHeader(TOKEN_HEADER);
    // The header wins over the parameter when both are sent.
    if (token == null) token = req.getParameter(TOKEN_PARAMETER);
    if (session == null || token == null) return false;
    // The comparison time does not depend on where the bytes differ.
    return MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
        getAntiCSRFToken(session).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Checks that a request sent by a browser comes from a page of this server: the host of its
   * "Origin" header (or else of its "Referer" header) must be the host of the request, the web
   * site address or a host of this server in the database. A request with neither header does not
   * come from a page of another site and passes.
   *
   * @param req The request.
   * @param db  The database.
   * @return Whether the origin is this server.
   * @throws DatabaseException If the hosts cannot be read.
   */
  public static boolean validateOriginReferer(HttpServletRequest req, Database db) throws DatabaseException {
    String from = req.getHeader("Origin");
    // Browsers send "null" for opaque origins, such as sandboxed pages. In that case the Referer
    // is used.
    if (from == null || "null".equals(from)) from = req.getHeader("Referer");
    if (from == null) return true;
    String host;
    try {
      host = URI.create(from.trim()).getHost();
    } catch (IllegalArgumentException ex) {
      return false;
    }
    // A relative Referer or a URI without a host is refused.
    if (host == null) return false;
    if (host.equalsIgnoreCase(req.getServerName()) || host.equalsIgnoreCase(GlobalSettings.get("webSiteAddress"))) return true;
    Host known = DatabaseQuery.getHostByName(db, host.toLowerCase());
    // A host marked external in the database does not count as this server.
    return known != null && !known.isExternal();
  }

}
