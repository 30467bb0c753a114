// Small replacement of an outside library (xmlwriter), written from its callers.
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

/**
 * Writes XML to a string: {@link #toString()} returns the XML written so far.
 *
 * <p>Writing to a string cannot fail, so no method throws {@link IOException}.
 */
public final class XMLStringWriter implements XMLWriter {

  private final StringWriter out = new StringWriter();

  private final XMLWriter xml;

  /**
   * @param namespaces Whether namespace prefixes are handled.
   */
  public XMLStringWriter(XML.NamespaceAware namespaces) {
    this(namespaces, false);
  }

  /**
   * @param namespaces Whether namespace prefixes are handled.
   * @param indent Whether to indent with two spaces.
   */
  public XMLStringWriter(XML.NamespaceAware namespaces, boolean indent) {
    this.xml = namespaces == XML.NamespaceAware.Yes ? new XMLWriterNSImpl(this.out, indent) : new XMLWriterImpl(this.out, indent);
  }

  /** A write to the string. */
  private interface Write {
    void run() throws IOException;
  }

  private void write(Write w) {
    try {
      w.run();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void xmlDecl() {
    write(this.xml::xmlDecl);
  }

  @Override
  public void setIndentChars(String spaces) {
    this.xml.setIndentChars(spaces);
  }

  @Override
  public void setPrefixMapping(String uri, String prefix) {
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void openElement(String name) {
    write(() -> this.xml.openElement(name));
  }

  @Override
  public void openElement(String name, boolean hasChildren) {
    write(() -> this.xml.openElement(name, hasChildren));
  }

  @Override
  public void openElement(String uri, String name, boolean hasChildren) {
    write(() -> this.xml.openElement(uri, name, hasChildren));
  }

  @Override
  public void closeElement() {
    write(this.xml::closeElement);
  }

  @Override
  public void element(String name, String text) {
    write(() -> this.xml.element(name, text));
  }

  @Override
  public void emptyElement(String name) {
    write(() -> this.xml.emptyElement(name));
  }

  @Override
  public void attribute(String name, String value) {
    write(() -> this.xml.attribute(name, value));
  }

  @Override
  public void attribute(String name, int value) {
    write(() -> this.xml.attribute(name, value));
  }

  @Override
  public void attribute(String name, long value) {
    write(() -> this.xml.attribute(name, value));
  }

  @Override
  public void attribute(String uri, String name, String value) {
    write(() -> this.xml.attribute(uri, name, value));
  }

  @Override
  public void writeText(String text) {
    write(() -> this.xml.writeText(text));
  }

  @Override
  public void writeText(char c) {
    write(() -> this.xml.writeText(c));
  }

  @Override
  public void writeText(char[] text, int off, int len) {
    write(() -> this.xml.writeText(text, off, len));
  }

  @Override
  public void writeXML(String xml) {
    write(() -> this.xml.writeXML(xml));
  }

  @Override
  public void writeCDATA(String data) {
    write(() -> this.xml.writeCDATA(data));
  }

  @Override
  public void flush() {
  }

  @Override
  public void close() {
    write(this.xml::close);
  }

  /** @return The XML written so far. */
  @Override
  public String toString() {
    return this.out.toString();
  }
}
