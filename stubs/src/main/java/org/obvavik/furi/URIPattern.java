// Small replacement of an outside library (furi), written from its callers.
package org.obvavik.furi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A pattern of paths such as "/api/get-group" or "/group/{group}/uri/{uri}".
 *
 * <p>Text outside braces must match exactly; each <code>{name}</code> variable matches one
 * non-empty path segment (no '/'). Paths are compared as given, without decoding.
 */
public final class URIPattern {

  /** The pattern as written. */
  private final String pattern;

  /** The regular expression the pattern compiles to. */
  private final Pattern regex;

  /** The variable names in order. */
  private final List<String> names;

  /**
   * @param pattern the pattern, with variables written <code>{name}</code>
   * @throws IllegalArgumentException if a '{' is not closed
   */
  public URIPattern(String pattern) {
    this.pattern = pattern;
    List<String> names = new ArrayList<>();
    StringBuilder regex = new StringBuilder();
    int i = 0;
    while (i < pattern.length()) {
      int open = pattern.indexOf('{', i);
      if (open < 0) {
        regex.append(Pattern.quote(pattern.substring(i)));
        break;
      }
      int close = pattern.indexOf('}', open);
      if (close < 0) throw new IllegalArgumentException("Unclosed variable in pattern " + pattern);
      if (open > i) regex.append(Pattern.quote(pattern.substring(i, open)));
      names.add(pattern.substring(open + 1, close));
      regex.append("([^/]+)");
      i = close + 1;
    }
    this.regex = Pattern.compile(regex.toString());
    this.names = Collections.unmodifiableList(names);
  }

  /**
   * @param pattern the pattern, with variables written <code>{name}</code>
   * @return the compiled pattern
   */
  public static URIPattern compile(String pattern) {
    return new URIPattern(pattern);
  }

  /**
   * @param path a path such as "/group/acme/uri/12"
   * @return <code>true</code> if the whole path matches this pattern
   */
  public boolean match(String path) {
    return path != null && this.regex.matcher(path).matches();
  }

  /**
   * Returns the values of the variables in a matching path.
   *
   * @param path a path such as "/group/acme/uri/12"
   * @return the values by variable name in pattern order (such as group=acme, uri=12),
   *         or <code>null</code> if the path does not match
   */
  public Map<String, String> resolve(String path) {
    if (path == null) return null;
    Matcher m = this.regex.matcher(path);
    if (!m.matches()) return null;
    Map<String, String> values = new LinkedHashMap<>();
    for (int i = 0; i < this.names.size(); i++) {
      values.put(this.names.get(i), m.group(i + 1));
    }
    return values;
  }

  /** @return the pattern as written */
  public String pattern() {
    return this.pattern;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof URIPattern p && p.pattern.equals(this.pattern);
  }

  @Override
  public int hashCode() {
    return this.pattern.hashCode();
  }

  @Override
  public String toString() {
    return this.pattern;
  }

}
