package com.obvavik.resource;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;

/**
 * Percent-encodes the UTF-8 bytes of a path, leaving ASCII letters, digits and the
 * characters added as safe unencoded.
 */
public final class URLEncoder {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private final BitSet safe = new BitSet(128);

  /**
   * Creates an encoder for which only ASCII letters and digits are safe.
   */
  public URLEncoder() {
    for (char c = 'a'; c <= 'z'; c++) this.safe.set(c);
    for (char c = 'A'; c <= 'Z'; c++) this.safe.set(c);
    for (char c = '0'; c <= '9'; c++) this.safe.set(c);
  }

  /**
   * @param c A character to leave unencoded.
   */
  public void addSafeCharacter(char c) {
    this.safe.set(c);
  }

  /**
   * @param path The text to encode.
   * @return The text with every unsafe byte as <code>%XX</code>.
   */
  public String encode(String path) {
    StringBuilder out = new StringBuilder(path.length());
    for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
      // Bytes are signed, so the mask maps them to 0 to 255 before indexing HEX. For example, 'é'
      // is the UTF-8 bytes 0xC3 0xA9 and becomes "%C3%A9".
      int c = b & 0xFF;
      // Only bytes below 128 can stay as they are. Any byte of 128 or more belongs to a multi-byte
      // character, so a character above 127 given to addSafeCharacter is still encoded.
      if (c < 128 && this.safe.get(c)) out.append((char) c);
      else out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
    }
    return out.toString();
  }

}
