package com.obvavik.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers for HTTP requests and responses: headers, conditional requests and compression.
 */
public final class HttpRequests {

  /** The date format of HTTP headers, for example "Sun, 06 Nov 1994 08:49:37 GMT". */
  private static final DateTimeFormatter HTTP_DATE =
      DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);

  private HttpRequests() {
  }

  /**
   * Reads and drops what is left of the request body, so a client still sending it can read the
   * error response instead of seeing the connection reset. Errors while reading are ignored.
   *
   * @param req The request.
   */
  public static void consumeInputStream(HttpServletRequest req) {
    try (InputStream in = req.getInputStream()) {
      // The body is read in 8 KB chunks and thrown away.
      byte[] buffer = new byte[8192];
      while (in.read(buffer) >= 0) {
        // drop
      }
    } catch (IOException | IllegalStateException ex) {
      // nothing more can be done with the body
    }
  }

  /**
   * @param req  The request.
   * @param name The header name.
   * @return The header as a number, or -1 if missing or not a number.
   */
  public static long getLongHeader(HttpServletRequest req, String name) {
    String value = req.getHeader(name);
    if (value == null) return -1;
    try {
      // Surrounding spaces are allowed. A negative value is returned as given, so "-1" looks the
      // same as a missing header.
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  /**
   * Removes the control characters, such as CR and LF, that would let a value end a header and
   * start another.
   *
   * @param value The header value.
   * @return The value without control characters.
   */
  public static String toSafeHeader(String value) {
    if (value == null) return null;
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // ISO control characters are U+0000 to U+001F and U+007F to U+009F, so tab is removed too.
      if (!Character.isISOControl(c)) out.append(c);
    }
    return out.toString();
  }

  /**
   * Sets the Content-Length header, lengths over 2 GB included.
   *
   * @param res    The response.
   * @param length The length in bytes.
   */
  public static void setContentLength(HttpServletResponse res, long length) {
    // The long variant sets lengths beyond Integer.MAX_VALUE correctly.
    res.setContentLengthLong(length);
  }

  /**
   * @param mediaType A media type, parameters allowed.
   * @return Whether content of that type is worth compressing: text, XML, JSON, JavaScript and SVG.
   */
  public static boolean isCompressible(String mediaType) {
    if (mediaType == null) return false;
    // Case and parameters are dropped, for example "Text/HTML; charset=UTF-8" becomes "text/html".
    String type = mediaType.toLowerCase(Locale.ROOT);
    int semicolon = type.indexOf(';');
    if (semicolon >= 0) type = type.substring(0, semicolon);
    type = type.trim();
    // The suffix tests cover "application/xml", "image/svg+xml", "application/ld+json" and
    // "application/javascript".
    return type.startsWith("text/") || type.endsWith("xml") || type.endsWith("json")
        || type.endsWith("javascript");
  }

  /**
   * @param req The request.
   * @return Whether the Accept-Encoding header accepts gzip (not with <code>q=0</code>).
   */
  public static boolean acceptsGZipCompression(HttpServletRequest req) {
    String accept = req.getHeader("Accept-Encoding");
    if (accept == null) return false;
    for (String coding : accept.toLowerCase(Locale.ROOT).split(",")) {
      String[] parts = coding.split(";");
      String name = parts[0].trim();
      // "*" accepts gzip too.
      if (!name.equals("gzip") && !name.equals("x-gzip") && !name.equals("*")) continue;
      boolean refused = false;
      for (int i = 1; i < parts.length; i++) {
        String p = parts[i].replace(" ", "");
        // Spaces are removed first, so "q = 0" counts. "q=0", "q=0.0" and "q=0.000" refuse;
        // "q=0.001" does not. The last q wins.
        if (p.startsWith("q=")) refused = p.matches("q=0(\\.0*)?");
      }
      if (!refused) return true;
    }
    return false;
  }

  /**
   * @param etag An entity tag such as <code>"abc"</code> or <code>W/"abc"</code>.
   * @return The tag of the gzipped entity, for example <code>"abc-gzip"</code>.
   */
  public static String getETagForGZip(String etag) {
    // A quoted tag gets the suffix inside its quotes: "abc" becomes "abc-gzip" and W/"abc" becomes
    // W/"abc-gzip".
    return etag.endsWith("\"") ? etag.substring(0, etag.length() - 1) + "-gzip\"" : etag + "-gzip";
  }

  /**
   * @param time Milliseconds since the epoch.
   * @return The time as an HTTP date, for example "Sun, 06 Nov 1994 08:49:37 GMT".
   */
  public static String toLastModified(long time) {
    // The formatter uses an English locale and UTC, so day and month names are never localised.
    return HTTP_DATE.format(Instant.ofEpochMilli(time));
  }

  /**
   * Checks the conditional headers of the request against the entity (If-Match,
   * If-Unmodified-Since, If-None-Match, If-Modified-Since, in the order of RFC 9110). When one
   * means the entity need not or must not be sent, it sets the response status: 304 Not
   * Modified (with the ETag) for GET and HEAD, 412 Precondition Failed otherwise.
   *
   * @param req  The request.
   * @param res  The response.
   * @param info The entity.
   * @return <code>true</code> to go on and send the entity; <code>false</code> if the status is set.
   */
  public static boolean checkIfHeaders(HttpServletRequest req, HttpServletResponse res, EntityInfo info) {
    String etag = info.getETag();
    long modified = info.getLastModified();
    String ifMatch = req.getHeader("If-Match");
    // If-Unmodified-Since is only looked at when there is no If-Match.
    if (ifMatch != null) {
      if (!matches(ifMatch, etag, true)) return fail(res, HttpServletResponse.SC_PRECONDITION_FAILED, null);
    } else {
      long since = dateHeader(req, "If-Unmodified-Since");
      // Dates are compared in whole seconds, as HTTP dates have no milliseconds: 1700000000999
      // against 1700000000000 counts as unmodified.
      if (since >= 0 && modified >= 0 && modified / 1000 > since / 1000)
        return fail(res, HttpServletResponse.SC_PRECONDITION_FAILED, null);
    }
    boolean read = "GET".equals(req.getMethod()) || "HEAD".equals(req.getMethod());
    String ifNoneMatch = req.getHeader("If-None-Match");
    if (ifNoneMatch != null) {
      // If-None-Match uses weak comparison.
      if (matches(ifNoneMatch, etag, false))
        return fail(res, read ? HttpServletResponse.SC_NOT_MODIFIED : HttpServletResponse.SC_PRECONDITION_FAILED, etag);
    } else if (read) {
      long since = dateHeader(req, "If-Modified-Since");
      if (since >= 0 && modified >= 0 && modified / 1000 <= since / 1000)
        return fail(res, HttpServletResponse.SC_NOT_MODIFIED, etag);
    }
    return true;
  }

  private static boolean fail(HttpServletResponse res, int status, String etag) {
    res.setStatus(status);
    if (etag != null) res.setHeader("ETag", toSafeHeader(etag));
    return false;
  }

  /**
   * Whether a list of entity tags (or "*") holds the tag; strong comparison rejects weak tags.
   */
  private static boolean matches(String header, String etag, boolean strong) {
    // "*" matches any entity that has a tag, and none when there is no tag.
    if (header.trim().equals("*")) return etag != null;
    // Under strong comparison a weak entity tag never matches.
    if (etag == null || (strong && etag.startsWith("W/"))) return false;
    String opaque = etag.startsWith("W/") ? etag.substring(2) : etag;
    for (String tag : header.split(",")) {
      tag = tag.trim();
      // Strong comparison skips weak tags in the header; weak comparison strips their "W/" prefix.
      if (tag.startsWith("W/")) {
        if (strong) continue;
        tag = tag.substring(2);
      }
      if (tag.equals(opaque)) return true;
    }
    return false;
  }

  private static long dateHeader(HttpServletRequest req, String name) {
    try {
      // getDateHeader gives -1 when the header is absent and throws when it cannot be parsed; both
      // cases are treated as absent.
      return req.getDateHeader(name);
    } catch (IllegalArgumentException ex) {
      return -1;
    }
  }

}
