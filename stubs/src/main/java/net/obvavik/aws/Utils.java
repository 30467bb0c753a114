// Small replacement of an outside library (aws, the maker's AWS client), written from its callers.
package net.obvavik.aws;

import java.nio.charset.StandardCharsets;

/**
 * Encodings of AWS requests.
 */
public final class Utils {

  private Utils() {
  }

  /**
   * Encodes as AWS's signature version 4 asks: every byte but the unreserved characters
   * (A-Z, a-z, 0-9, '-', '.', '_', '~') as %XY in upper case hexadecimal.
   *
   * @param value       The text.
   * @param encodeSlash Whether '/' is encoded too.
   * @return The encoded text.
   */
  public static String uriEncode(String value, boolean encodeSlash) {
    StringBuilder out = new StringBuilder();
    for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xFF);
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
          || c == '-' || c == '.' || c == '_' || c == '~' || (c == '/' && !encodeSlash)) {
        out.append(c);
      } else {
        out.append('%').append(String.format("%02X", b & 0xFF));
      }
    }
    return out.toString();
  }

}
