package com.obvavik.common.net;

import com.obvavik.common.util.Rules;

/**
 * Builds URLs.
 */
public final class URLs {

  private URLs() {
  }

  /**
   * Builds a URL, leaving out the port when it is the scheme's default or not positive:
   * ("https", "example.org", 443, "/") gives "https://example.org/".
   *
   * @param scheme The scheme, such as "http".
   * @param host   The host name.
   * @param port   The port.
   * @param path   The path, starting with "/".
   * @return The URL.
   */
  public static String asString(String scheme, String host, int port, String path) {
    StringBuilder url = new StringBuilder().append(scheme).append("://").append(host);
    if (port > 0 && port != Rules.getDefaultPort(scheme)) url.append(':').append(port);
    // The path is appended as is.
    return url.append(path).toString();
  }

}
