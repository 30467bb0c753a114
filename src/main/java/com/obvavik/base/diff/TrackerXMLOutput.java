package com.obvavik.base.diff;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.function.Function;

import org.obvavik.diffx.xml.XMLToken;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;

/**
 * Writes a tracked sequence as XML: the content, where each element whose start comes from a
 * known version has an <code>origin</code> attribute (the reference of the version) and each text
 * from a known version is in a <code>tracked</code> element (with the attributes of the version).
 *
 * @param <T> The type of the origin
 */
public final class TrackerXMLOutput<T> {

  private final Writer out;

  private Function<T, String> reference = String::valueOf;

  private Function<T, Map<String, String>> textFormat = origin -> Map.of();

  /**
   * @param out Where the XML goes
   */
  public TrackerXMLOutput(Writer out) {
    this.out = out;
  }

  /**
   * @param reference Gives the reference of a version (by default its string value)
   */
  public void setReference(Function<T, String> reference) {
    this.reference = reference;
  }

  /**
   * @param textFormat Gives the attributes of the texts of a version (by default none)
   */
  public void setTextFormat(Function<T, Map<String, String>> textFormat) {
    this.textFormat = textFormat;
  }

  /**
   * @param sequence The tracked content
   * @throws IOException If it cannot be written
   */
  public void write(TrackedSequence<T> sequence) throws IOException {
    XMLWriter xml = new XMLWriterNSImpl(this.out);
    // Prefixes are mapped before any element is written, so the first element can declare them.
    sequence.getNamespaces().getPrefixes().forEach(xml::setPrefixMapping);
    for (TrackedToken<T> tracked : sequence.getTokens()) {
      XMLToken token = tracked.getToken();
      T origin = tracked.getOrigin();
      switch (token.type()) {
        case START_ELEMENT -> {
          xml.openElement(token.namespaceURI(), token.name(), false);
          // The origin is added right after the element opens, before its attribute tokens, while
          // attributes can still be written.
          if (origin != null) xml.attribute("origin", this.reference.apply(origin));
        }
        // Attribute tokens follow their start-element token, so they go onto the element just
        // opened.
        case ATTRIBUTE -> xml.attribute(token.namespaceURI(), token.name(), token.value());
        case END_ELEMENT -> xml.closeElement();
        case TEXT -> {
          if (origin == null) {
            xml.writeText(token.value());
          } else {
            // Each text from a known version gets its own tracked element. Coalescing first keeps
            // adjacent texts from one version in a single element.
            xml.openElement("tracked", false);
            for (Map.Entry<String, String> att : this.textFormat.apply(origin).entrySet()) {
              xml.attribute(att.getKey(), att.getValue());
            }
            xml.writeText(token.value());
            xml.closeElement();
          }
        }
      }
    }
    // The writer is flushed, not closed: the caller owns it.
    xml.flush();
  }

}
