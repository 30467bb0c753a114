package com.obvavik.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves tokens such as "{filename}" or "{year}" in names, titles and document IDs.
 */
public final class PatternResolver {

  /**
   * A token name starts with a letter, then letters, digits, '_' or '-'; "{1a}" and "{ a }" are
   * left untouched.
   */
  private static final Pattern TOKEN = Pattern.compile("\\{([a-zA-Z][a-zA-Z0-9_-]*)\\}");

  private PatternResolver() {
  }

  /**
   * @return true if the value holds at least one token
   */
  public static boolean hasTokens(String value) {
    return value != null && TOKEN.matcher(value).find();
  }

  /**
   * Replaces each token by its value; tokens without a value stay as they are.
   *
   * @param value  The value with tokens (may be null)
   * @param tokens The token values by name
   * @return The resolved value, or null if value is null
   */
  public static String resolve(String value, Map<String, String> tokens) {
    if (value == null) return null;
    Matcher m = TOKEN.matcher(value);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      String v = tokens.get(m.group(1));
      // Values are quoted so '$' and '\' are copied literally; a missing value puts the token text
      // back, e.g. "{foo}" stays.
      m.appendReplacement(out, Matcher.quoteReplacement(v != null ? v : m.group()));
    }
    m.appendTail(out);
    return out.toString();
  }

}
