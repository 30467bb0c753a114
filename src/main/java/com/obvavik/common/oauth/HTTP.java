package com.obvavik.common.oauth;

import javax.servlet.http.HttpServletRequest;

/**
 * HTTP helpers for OAuth 2 requests.
 */
public final class HTTP {

  /** HTTP headers; each constant's name is the header's name. */
  public enum Header {
    /** Holds the client's credentials, such as a bearer token. */
    Authorization
  }

  private HTTP() {
  }

  /**
   * @param header An Authorization header, such as "Bearer abc".
   * @return Its scheme ("Bearer"), or <code>null</code> if the header is <code>null</code>.
   */
  public static String getAuthScheme(String header) {
    if (header == null) return null;
    String h = header.trim();
    // Only the first space splits: "Bearer  abc" still gives "Bearer".
    int space = h.indexOf(' ');
    return space < 0 ? h : h.substring(0, space);
  }

  /**
   * @param header An Authorization header, such as "Bearer abc" (RFC 6750).
   * @return The token ("abc"), "" if the scheme has no token, or <code>null</code> if the header
   *         is <code>null</code> or not of the Bearer scheme.
   */
  public static String getBearerToken(String header) {
    // The scheme match is case-sensitive, so "bearer abc" gives null.
    if (!"Bearer".equals(getAuthScheme(header))) return null;
    // Trimming after the scheme drops extra spaces: " Bearer  abc " gives "abc"; "Bearer" alone
    // gives "".
    return header.trim().substring("Bearer".length()).trim();
  }

  /**
   * @param req The request.
   * @return Whether the Accept header asks for XML before JSON.
   */
  public static boolean expectsXML(HttpServletRequest req) {
    String accept = req.getHeader("Accept");
    if (accept == null) return false;
    int xml = accept.indexOf("xml");
    int json = accept.indexOf("json");
    // Only first occurrences are compared: "application/json, application/xml" gives false, and
    // "text/html" gives false.
    return xml >= 0 && (json < 0 || xml < json);
  }

}
