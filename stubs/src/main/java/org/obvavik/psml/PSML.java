// Small replacement of an outside library (psml), written from its callers.
package org.obvavik.psml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.model.PSMLNode;
import org.obvavik.psml.model.PSMLText;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads PSML into its model ({@link PSMLElement}).
 */
public final class PSML {

  private PSML() {
  }

  /**
   * Loads PSML. The content of an element that is not PSML goes to its parent (without the
   * element), attributes an element does not take are left out, and the content of a media fragment
   * is kept as its text (with the markup of what it holds, such as SVG).
   *
   * @param reader The PSML.
   * @return Its root element.
   * @throws IOException If it cannot be read or is not PSML.
   */
  public static PSMLElement load(Reader reader) throws IOException {
    Loader loader = new Loader();
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.newSAXParser().parse(new InputSource(reader), loader);
    } catch (SAXException | ParserConfigurationException ex) {
      throw new IOException("Unable to load PSML: " + ex.getMessage(), ex);
    }
    if (loader.root == null) throw new IOException("Unable to load PSML: the root element is not PSML");
    return loader.root;
  }

  /** Builds the model from the parser's events. */
  private static final class Loader extends DefaultHandler {

    private PSMLElement root;

    /** The PSML elements open, the innermost first (null for an element that is not PSML). */
    private final Deque<PSMLElement> open = new ArrayDeque<>();

    /** The markup held by the media fragment open, <code>null</code> outside one. */
    private StringBuilder media;

    private int mediaDepth;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      if (this.media != null) {
        this.mediaDepth++;
        this.media.append('<').append(qName);
        for (int i = 0; i < atts.getLength(); i++) {
          this.media.append(' ').append(atts.getQName(i)).append("=\"").append(escape(atts.getValue(i))).append('"');
        }
        this.media.append('>');
        return;
      }
      PSMLElement.Name name = PSMLElement.Name.forElement(qName);
      if (name == null) return;
      PSMLElement element = new PSMLElement(name);
      for (int i = 0; i < atts.getLength(); i++) {
        if (name.attributes().contains(atts.getQName(i))) element.setAttribute(atts.getQName(i), atts.getValue(i));
      }
      if (this.open.isEmpty()) {
        if (this.root == null) this.root = element;
      } else {
        this.open.peek().addNode(element);
      }
      this.open.push(element);
      if (name == PSMLElement.Name.MEDIA_FRAGMENT) this.media = new StringBuilder();
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if (this.media != null && this.mediaDepth > 0) {
        this.mediaDepth--;
        this.media.append("</").append(qName).append('>');
        return;
      }
      if (PSMLElement.Name.forElement(qName) == null) return;
      PSMLElement element = this.open.pop();
      if (this.media != null) {
        if (!this.media.isEmpty()) element.addNode(new PSMLText(this.media.toString()));
        this.media = null;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (this.media != null) {
        String text = new String(ch, start, length);
        this.media.append(this.mediaDepth > 0 ? escape(text) : text);
      } else if (!this.open.isEmpty()) {
        // The parser may give a text in several parts: they make one text node
        List<PSMLNode> nodes = this.open.peek().getNodes();
        String text = new String(ch, start, length);
        if (!nodes.isEmpty() && nodes.getLast() instanceof PSMLText last) nodes.set(nodes.size() - 1, new PSMLText(last.getText() + text));
        else nodes.add(new PSMLText(text));
      }
    }

    private static String escape(String text) {
      return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
  }
}
