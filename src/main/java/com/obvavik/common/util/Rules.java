package com.obvavik.common.util;

import java.util.regex.Pattern;

/**
 * Rules of host names and URL schemes.
 */
public final class Rules {

  /** Dot-separated labels of letters, digits and inner hyphens, 1 to 63 characters each. */
  private static final Pattern HOST_NAME =
      Pattern.compile("(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

  /** An IPv6 address in square brackets, as URLs write it. */
  private static final Pattern IPV6 = Pattern.compile("\\[[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*\\]");

  private Rules() {
  }

  /**
   * Whether the name is a valid host: a DNS name such as "www.example.org" or "localhost", an
   * IPv4 address, or an IPv6 address in brackets. The overall length is not checked.
   *
   * @param name The host name.
   * @return <code>true</code> if valid.
   */
  public static boolean isValidHost(String name) {
    // IPv4 addresses match HOST_NAME as digit labels, so the value of each number is not checked.
    return name != null && (HOST_NAME.matcher(name).matches() || IPV6.matcher(name).matches());
  }

  /**
   * @param scheme A URL scheme such as "http".
   * @return Its default port: 80 for http, 443 for https, 21 for ftp; -1 for any other.
   */
  public static int getDefaultPort(String scheme) {
    if (scheme == null) return -1;
    // Case is ignored: "HTTPS" gives 443.
    return switch (scheme.toLowerCase()) {
      case "http" -> 80;
      case "https" -> 443;
      case "ftp" -> 21;
      default -> -1;
    };
  }

}
