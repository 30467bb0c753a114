// Small replacement of an outside library (furi), written from its callers.
package org.obvavik.furi;

import java.nio.charset.StandardCharsets;

/**
 * A URI template whose <code>{name}</code> variables are replaced by values.
 *
 * <p>Values are percent-encoded so that only unreserved characters (letters, digits, '-', '.',
 * '_', '~') stay as they are; a variable without a value expands to nothing.
 */
public final class URITemplate {

  /** The template, such as "/ui/g/{group}/home.html". */
  private final String template;

  /**
   * @param template the template, with variables written <code>{name}</code>
   */
  public URITemplate(String template) {
    this.template = template;
  }

  /**
   * Expands this template.
   *
   * @param parameters the values of the variables
   * @return the URI with each variable replaced by its encoded value
   * @throws IllegalArgumentException if a '{' is not closed
   */
  public String expand(URIParameters parameters) {
    StringBuilder out = new StringBuilder(this.template.length() + 16);
    int i = 0;
    while (i < this.template.length()) {
      int open = this.template.indexOf('{', i);
      if (open < 0) {
        out.append(this.template, i, this.template.length());
        break;
      }
      int close = this.template.indexOf('}', open);
      if (close < 0) throw new IllegalArgumentException("Unclosed variable in template " + this.template);
      out.append(this.template, i, open);
      String value = parameters.get(this.template.substring(open + 1, close));
      if (value != null) encode(value, out);
      i = close + 1;
    }
    return out.toString();
  }

  /** Percent-encodes the UTF-8 bytes of every character that is not unreserved. */
  private static void encode(String value, StringBuilder out) {
    for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xFF);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '-' || c == '.' || c == '_' || c == '~') {
        out.append(c);
      } else {
        out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
           .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
      }
    }
  }

  @Override
  public String toString() {
    return this.template;
  }

}
