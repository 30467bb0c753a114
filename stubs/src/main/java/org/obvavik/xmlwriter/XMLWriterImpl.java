// Small replacement of an outside library (xmlwriter), written from its callers.
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes XML to a writer; names are written as given.
 *
 * <p>The start tag of an element stays open for attributes until content, a child or the end of
 * the element is written. With indentation, children go on their own lines unless text was written
 * in their parent (and the parent was not opened as having children).
 */
public class XMLWriterImpl implements XMLWriter {

  /** An element still open. */
  private static final class Open {
    final String name;
    final boolean hasChildren;
    boolean hasText;
    boolean hasElements;

    Open(String name, boolean hasChildren) {
      this.name = name;
      this.hasChildren = hasChildren;
    }
  }

  private final Writer writer;

  /** The elements still open, the innermost first. */
  private final Deque<Open> open = new ArrayDeque<>();

  private String indent;

  /** Whether the last start tag still waits for its closing '&gt;'. */
  private boolean tagOpen;

  /** Whether anything was written yet. */
  private boolean started;

  /**
   * @param writer Where the XML goes.
   */
  public XMLWriterImpl(Writer writer) {
    this(writer, false);
  }

  /**
   * @param writer Where the XML goes.
   * @param indent Whether to indent with two spaces.
   */
  public XMLWriterImpl(Writer writer, boolean indent) {
    this.writer = writer;
    this.indent = indent ? "  " : null;
  }

  @Override
  public void xmlDecl() throws IOException {
    raw("<?xml version=\"1.0\"?>");
  }

  @Override
  public void setIndentChars(String spaces) {
    this.indent = spaces == null || spaces.isEmpty() ? null : spaces;
  }

  /**
   * This writer is not namespace aware.
   *
   * @throws UnsupportedOperationException always.
   */
  @Override
  public void setPrefixMapping(String uri, String prefix) {
    throw new UnsupportedOperationException("Not namespace aware, use XMLWriterNSImpl");
  }

  @Override
  public void openElement(String name) throws IOException {
    openElement(null, name, false);
  }

  @Override
  public void openElement(String name, boolean hasChildren) throws IOException {
    openElement(null, name, hasChildren);
  }

  @Override
  public void openElement(String uri, String name, boolean hasChildren) throws IOException {
    Open parent = this.open.peek();
    endStartTag();
    if (parent != null) parent.hasElements = true;
    if (indents(parent) && this.started) newLine(this.open.size());
    String qname = elementName(uri, name);
    raw("<" + qname);
    this.open.push(new Open(qname, hasChildren));
    this.tagOpen = true;
    declareNamespaces();
  }

  @Override
  public void closeElement() throws IOException {
    Open element = this.open.pop();
    if (this.tagOpen) {
      this.tagOpen = false;
      raw("/>");
    } else {
      if (element.hasElements && indents(element)) newLine(this.open.size());
      raw("</" + element.name + ">");
    }
    closedElement();
  }

  @Override
  public void element(String name, String text) throws IOException {
    openElement(name, false);
    writeText(text);
    closeElement();
  }

  @Override
  public void emptyElement(String name) throws IOException {
    openElement(name, false);
    closeElement();
  }

  @Override
  public void attribute(String name, String value) throws IOException {
    attribute(null, name, value);
  }

  @Override
  public void attribute(String name, int value) throws IOException {
    attribute(null, name, Integer.toString(value));
  }

  @Override
  public void attribute(String name, long value) throws IOException {
    attribute(null, name, Long.toString(value));
  }

  /**
   * Writes nothing when the value is <code>null</code>.
   *
   * @throws IllegalStateException If the element already has content.
   */
  @Override
  public void attribute(String uri, String name, String value) throws IOException {
    if (value == null) return;
    if (!this.tagOpen) throw new IllegalStateException("Attribute '" + name + "' must follow a start tag");
    raw(" " + attributeName(uri, name) + "=\"" + escape(value, true) + '"');
  }

  @Override
  public void writeText(String text) throws IOException {
    if (text == null) return;
    content();
    raw(escape(text, false));
  }

  @Override
  public void writeText(char c) throws IOException {
    writeText(String.valueOf(c));
  }

  @Override
  public void writeText(char[] text, int off, int len) throws IOException {
    writeText(new String(text, off, len));
  }

  @Override
  public void writeXML(String xml) throws IOException {
    if (xml == null) return;
    content();
    raw(xml);
  }

  @Override
  public void writeCDATA(String data) throws IOException {
    if (data == null) return;
    content();
    raw("<![CDATA[" + data.replace("]]>", "]]]]><![CDATA[>") + "]]>");
  }

  @Override
  public void flush() throws IOException {
    this.writer.flush();
  }

  @Override
  public void close() throws IOException {
    while (!this.open.isEmpty()) closeElement();
    flush();
  }

  /** @return The name to write for an element. */
  protected String elementName(String uri, String name) {
    return name;
  }

  /** @return The name to write for an attribute. */
  protected String attributeName(String uri, String name) {
    return name;
  }

  /** Writes the namespace declarations due on the element just opened. */
  protected void declareNamespaces() throws IOException {
  }

  /** Called after an element was closed. */
  protected void closedElement() {
  }

  /** Writes the characters as they are. */
  protected final void raw(String s) throws IOException {
    this.writer.write(s);
    this.started = true;
  }

  /** Marks text content in the current element. */
  private void content() throws IOException {
    endStartTag();
    Open current = this.open.peek();
    if (current != null) current.hasText = true;
  }

  private void endStartTag() throws IOException {
    if (this.tagOpen) {
      this.tagOpen = false;
      raw(">");
    }
  }

  private boolean indents(Open parent) {
    return this.indent != null && (parent == null || parent.hasChildren || !parent.hasText);
  }

  private void newLine(int depth) throws IOException {
    raw("\n" + this.indent.repeat(depth));
  }

  /**
   * @param s The text to escape.
   * @param attribute Whether the text is an attribute value (quotes are escaped too).
   * @return The text with XML's special characters escaped.
   */
  static String escape(String s, boolean attribute) {
    StringBuilder out = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '"' -> out.append(attribute ? "&quot;" : "\"");
        case '\'' -> out.append(attribute ? "&apos;" : "'");
        default -> out.append(c);
      }
    }
    return out.toString();
  }
}
