// Small replacement of an outside library (xmlwriter), written from its callers.
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * Writes well-formed XML, element by element.
 */
public interface XMLWriter {

  /** Writes the XML declaration. */
  void xmlDecl() throws IOException;

  /** Sets the characters used to indent; <code>null</code> or empty stops indenting. */
  void setIndentChars(String spaces);

  /** Binds a prefix to a namespace URI for the next element. */
  void setPrefixMapping(String uri, String prefix);

  /** Opens an element that will have no child elements. */
  void openElement(String name) throws IOException;

  /** Opens an element; <code>hasChildren</code> tells whether it will contain elements. */
  void openElement(String name, boolean hasChildren) throws IOException;

  /** Opens an element in a namespace (<code>null</code> for none). */
  void openElement(String uri, String name, boolean hasChildren) throws IOException;

  /** Closes the element last opened. */
  void closeElement() throws IOException;

  /** Writes an element holding only the given text. */
  void element(String name, String text) throws IOException;

  /** Writes an element with no content. */
  void emptyElement(String name) throws IOException;

  /** Adds an attribute to the element just opened. */
  void attribute(String name, String value) throws IOException;

  /** Adds an attribute to the element just opened. */
  void attribute(String name, int value) throws IOException;

  /** Adds an attribute to the element just opened. */
  void attribute(String name, long value) throws IOException;

  /** Adds an attribute in a namespace (<code>null</code> for none) to the element just opened. */
  void attribute(String uri, String name, String value) throws IOException;

  /** Writes text, escaped. */
  void writeText(String text) throws IOException;

  /** Writes a character, escaped. */
  void writeText(char c) throws IOException;

  /** Writes characters, escaped. */
  void writeText(char[] text, int off, int len) throws IOException;

  /** Writes XML as it is. */
  void writeXML(String xml) throws IOException;

  /** Writes a CDATA section. */
  void writeCDATA(String data) throws IOException;

  /** Flushes the underlying writer. */
  void flush() throws IOException;

  /** Closes every element still open, then flushes. */
  void close() throws IOException;
}
