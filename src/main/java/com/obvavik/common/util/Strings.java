package com.obvavik.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Common string checks and conversions.
 */
public final class Strings {

  /**
   * Shared for every result with no part, and passed to toArray for the array type; an empty array
   * cannot be changed.
   */
  private static final String[] NONE = new String[0];

  private Strings() {
  }

  /**
   * @param s The string to check.
   * @return <code>true</code> if the string is <code>null</code> or has no character; blank
   *         strings such as " " are not empty.
   */
  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * @param s The string to check.
   * @return <code>true</code> only if the string has at least one character and all are the ASCII
   *         digits 0 to 9, so no sign, space or other script's digits.
   */
  public static boolean isDigits(String s) {
    if (s == null || s.isEmpty()) return false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c < '0' || c > '9') return false;
    }
    return true;
  }

  /**
   * @return <code>true</code> if both strings are <code>null</code> or equal.
   */
  public static boolean equals(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * Splits a string at each separator, keeping empty parts and leaving parts untrimmed:
   * "a,,b" gives ["a", "", "b"]. A null or empty string gives no part.
   *
   * @param s         The string to split.
   * @param separator The separator.
   * @return The parts.
   */
  public static String[] split(String s, char separator) {
    if (s == null || s.isEmpty()) return NONE;
    List<String> parts = new ArrayList<>();
    int from = 0;
    // Each separator ends a part, and the text after the last one is always added: "a," gives
    // ["a", ""] and "," gives ["", ""].
    for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, from)) {
      parts.add(s.substring(from, i));
      from = i + 1;
    }
    parts.add(s.substring(from));
    return parts.toArray(NONE);
  }

  /**
   * Splits a string at each separator that the escape character does not precede. The escape
   * character before a separator or before itself is removed and the next character kept as it is:
   * with ',' and '\\', "a\\,b,c" gives ["a,b", "c"]. A null or empty string gives no part.
   *
   * @param s         The string to split.
   * @param separator The separator.
   * @param escape    The escape character.
   * @return The parts.
   */
  public static String[] split(String s, char separator, char escape) {
    if (s == null || s.isEmpty()) return NONE;
    List<String> parts = new ArrayList<>();
    StringBuilder part = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // An escape before any other character, or at the end, is kept as a plain character: "a\\b"
      // stays "a\\b".
      if (c == escape && i + 1 < s.length() && (s.charAt(i + 1) == separator || s.charAt(i + 1) == escape)) {
        // The ++i skips the escaped character, so it is not looked at again as a separator or
        // escape.
        part.append(s.charAt(++i));
      } else if (c == separator) {
        parts.add(part.toString());
        part.setLength(0);
      } else {
        part.append(c);
      }
    }
    // The last part is always added, so a trailing separator gives a final empty part.
    parts.add(part.toString());
    return parts.toArray(NONE);
  }

  /**
   * Reads the rest of a stream as text; the stream is not closed.
   *
   * @param in      The stream to read.
   * @param charset The character set of the stream.
   * @return The text.
   * @throws IOException If the stream cannot be read.
   */
  public static String toString(InputStream in, Charset charset) throws IOException {
    // Reads until the end of the stream, with no limit on the size.
    return new String(in.readAllBytes(), charset);
  }

}
