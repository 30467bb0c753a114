// Small replacement of an outside library (berlioz), written from its callers.
package org.obvavik.berlioz.xml;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds an XML string with chained calls.
 *
 * <p>The start tag stays open for attributes until text, a child or the end of the element is
 * written; an element with no content is written as an empty element.
 */
public final class XmlStringBuilder {

  private final StringBuilder xml = new StringBuilder();

  private final Deque<String> open = new ArrayDeque<>();

  private boolean tagOpen;

  /**
   * Opens an element.
   *
   * @param name The element name.
   * @return This builder.
   */
  public XmlStringBuilder openElement(String name) {
    endStartTag();
    this.xml.append('<').append(name);
    this.open.push(name);
    this.tagOpen = true;
    return this;
  }

  /**
   * Adds an attribute to the element just opened.
   *
   * @return This builder.
   * @throws IllegalStateException If the element already has content.
   */
  public XmlStringBuilder attribute(String name, String value) {
    if (!this.tagOpen) throw new IllegalStateException("Attribute '" + name + "' must follow a start tag");
    this.xml.append(' ').append(name).append("=\"");
    escape(value, true);
    this.xml.append('"');
    return this;
  }

  /**
   * Adds a number attribute to the element just opened.
   *
   * @return This builder.
   */
  public XmlStringBuilder attribute(String name, long value) {
    return attribute(name, Long.toString(value));
  }

  /**
   * Writes text, escaped.
   *
   * @return This builder.
   */
  public XmlStringBuilder text(String text) {
    endStartTag();
    escape(text, false);
    return this;
  }

  /**
   * Closes the element last opened.
   *
   * @return This builder.
   */
  public XmlStringBuilder closeElement() {
    String name = this.open.pop();
    if (this.tagOpen) {
      this.tagOpen = false;
      this.xml.append("/>");
    } else {
      this.xml.append("</").append(name).append('>');
    }
    return this;
  }

  /** @return The XML built so far. */
  @Override
  public String toString() {
    return this.xml.toString();
  }

  private void endStartTag() {
    if (this.tagOpen) {
      this.tagOpen = false;
      this.xml.append('>');
    }
  }

  private void escape(String s, boolean attribute) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&' -> this.xml.append("&amp;");
        case '<' -> this.xml.append("&lt;");
        case '>' -> this.xml.append("&gt;");
        case '"' -> this.xml.append(attribute ? "&quot;" : "\"");
        case '\'' -> this.xml.append(attribute ? "&apos;" : "'");
        default -> this.xml.append(c);
      }
    }
  }
}
