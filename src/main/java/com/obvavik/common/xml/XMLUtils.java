package com.obvavik.common.xml;

import java.util.regex.Pattern;

/**
 * Text helpers for writing XML by hand.
 */
public final class XMLUtils {

  /** An XML declaration at the start, after an optional byte order mark, with the spaces after it. */
  private static final Pattern DECLARATION = Pattern.compile("^\\uFEFF?<\\?xml\\s[^?]*\\?>\\s*");

  private XMLUtils() {
  }

  /**
   * @param text The text.
   * @return The text with "&amp;", "&lt;" and "&gt;" escaped, for element content.
   */
  public static String escapeText(String text) {
    // The extra 16 leaves room for a few entities before the builder grows. Null text throws a
    // NullPointerException.
    StringBuilder out = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        default -> out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * @param value The value.
   * @return The value escaped for an attribute in double quotes: "&amp;", "&lt;", "&gt;",
   *         "&quot;", and tabs and line breaks as character references so they survive.
   */
  public static String escapeAttValue(String value) {
    StringBuilder out = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '"' -> out.append("&quot;");
        // Raw tabs and line breaks in an attribute are turned into spaces when the value is read
        // back. As references they keep their value.
        case '\t' -> out.append("&#x9;");
        case '\n' -> out.append("&#xA;");
        case '\r' -> out.append("&#xD;");
        default -> out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * @param xml XML text.
   * @return The text without its XML declaration (and a byte order mark before it), so it can be
   *         put inside another document.
   */
  public static String removeXMLDeclaration(CharSequence xml) {
    // Only a declaration at the very start is removed. Text without one comes back unchanged. A
    // '?' inside the declaration stops the match.
    return DECLARATION.matcher(xml).replaceFirst("");
  }

}
