package com.obvavik.base.security;

import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The origins allowed to make cross-origin requests: the websites of the OAuth clients.
 *
 * <p>An origin is the scheme, host and port of a URI (RFC 6454), so a client's website URI
 * "https://app.example.com/home" allows "https://app.example.com".
 */
public final class CORS {

  /**
   * A concurrent set, so origins can be added, removed and read from any thread.
   */
  private static final Set<String> ORIGINS = ConcurrentHashMap.newKeySet();

  private CORS() {
  }

  /** @param uri A URI whose origin is allowed; ignored if empty or not absolute. */
  public static void addOrigin(String uri) {
    String origin = origin(uri);
    if (origin != null) ORIGINS.add(origin);
  }

  /** @param uri A URI whose origin is no longer allowed. */
  public static void removeOrigin(String uri) {
    String origin = origin(uri);
    if (origin != null) ORIGINS.remove(origin);
  }

  private static String origin(String uri) {
    if (uri == null || uri.isBlank()) return null;
    try {
      URI u = URI.create(uri.trim());
      // Relative URIs and URIs without a host, such as "mailto:" ones, have no origin and are
      // ignored.
      if (u.getScheme() == null || u.getHost() == null) return null;
      return u.getScheme().toLowerCase(Locale.ROOT) + "://" + u.getHost().toLowerCase(Locale.ROOT)
          + (u.getPort() < 0 ? "" : ":" + u.getPort());
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

}
