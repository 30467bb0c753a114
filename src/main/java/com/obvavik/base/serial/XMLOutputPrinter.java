package com.obvavik.base.serial;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Prints objects as XML elements and fields as attributes, through an XML writer.
 */
public final class XMLOutputPrinter implements OutputPrinter {

  /** An object or collection started by this printer. */
  private static final class Open {
    /** Whether it is an element (collections for JSON only are not). */
    final boolean element;
    /** Whether the element has content, so that attributes can no longer be added. */
    boolean content;

    Open(boolean element) {
      this.element = element;
    }
  }

  private final XMLWriter xml;

  /** Where the XML goes when this printer has its own buffer. */
  private final StringWriter buffer;

  private final Deque<Open> open = new ArrayDeque<>();

  /**
   * A printer writing to its own buffer; {@link #toString()} returns the XML.
   */
  public XMLOutputPrinter() {
    this.buffer = new StringWriter();
    this.xml = new XMLWriterImpl(this.buffer);
  }

  /**
   * @param xml The XML writer to print to.
   */
  public XMLOutputPrinter(XMLWriter xml) {
    this.xml = xml;
    this.buffer = null;
  }

  @Override
  public void startObject(String name) {
    start(name, true);
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    // XML_EMPTY opens the element as one without children; every other option opens it as one with
    // children.
    start(name, option != ObjectOption.XML_EMPTY);
  }

  @Override
  public void endObject() {
    end();
  }

  @Override
  public void startCollection(String name) {
    start(name, true);
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    // A JSON-only collection writes no element but still pushes a marker, so that endCollection
    // pops exactly one entry. Fields inside it go to the enclosing element.
    if (option == CollectionOption.JSON_ONLY) this.open.push(new Open(false));
    else start(name, true);
  }

  @Override
  public void endCollection() {
    end();
  }

  @Override
  public void field(String name, String value) {
    if (value == null) return;
    try {
      Open current = element();
      // A field becomes an attribute only while the innermost element has no content yet. After a
      // child element or text has been written, it is written as a child element instead.
      if (current != null && !current.content) this.xml.attribute(name, value);
      else element(name, value);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void field(String name, String value, FieldOption option) {
    // Null values and JSON-only fields print nothing at all in XML.
    if (value == null || option == FieldOption.JSON_ONLY) return;
    try {
      switch (option) {
        case XML_ELEMENT -> element(name, value);
        case XML_TEXT -> {
          content();
          this.xml.writeText(value);
        }
        case XML_COPY -> {
          content();
          this.xml.writeXML(value);
        }
        // Any other option falls back to the plain field rule: an attribute if possible, otherwise
        // an element.
        default -> field(name, value);
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void field(String name, long value) {
    field(name, Long.toString(value));
  }

  @Override
  public void field(String name, long value, FieldOption option) {
    field(name, Long.toString(value), option);
  }

  @Override
  public void field(String name, double value) {
    field(name, Double.toString(value));
  }

  @Override
  public void field(String name, boolean value) {
    field(name, Boolean.toString(value));
  }

  @Override
  public void field(String name, boolean value, FieldOption option) {
    field(name, Boolean.toString(value), option);
  }

  @Override
  public void field(String name, String[] values) {
    // The values are joined with commas, so {"a", "b"} prints as the single field "a,b". A null
    // array prints nothing.
    if (values != null) field(name, String.join(",", values));
  }

  @Override
  public void optionalField(String name, String value) {
    field(name, value);
  }

  @Override
  public void flush() {
    try {
      this.xml.flush();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void close() {
    while (!this.open.isEmpty()) end();
    flush();
  }

  /**
   * @return The XML written when this printer has its own buffer, otherwise what the XML writer
   *         gives.
   */
  @Override
  public String toString() {
    // A printer given a writer returns whatever that writer gives as its text.
    return this.buffer != null ? this.buffer.toString() : this.xml.toString();
  }

  private void start(String name, boolean hasChildren) {
    try {
      // The parent is marked as having content before the child opens, so any later fields of the
      // parent are written as elements.
      content();
      this.xml.openElement(name, hasChildren);
      this.open.push(new Open(true));
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private void end() {
    try {
      // Each end needs a matching start: popping an empty deque throws. JSON-only markers are
      // popped without closing an element.
      if (this.open.pop().element) this.xml.closeElement();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private void element(String name, String value) throws IOException {
    content();
    this.xml.element(name, value);
  }

  /** Marks the current element as having content. */
  private void content() {
    Open current = element();
    if (current != null) current.content = true;
  }

  /** @return The innermost element started by this printer, or <code>null</code>. */
  private Open element() {
    // An ArrayDeque iterates from the most recently pushed entry, so this finds the innermost
    // element and skips JSON-only collections.
    for (Open o : this.open) {
      if (o.element) return o;
    }
    return null;
  }
}
