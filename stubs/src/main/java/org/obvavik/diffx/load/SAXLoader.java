// Small replacement of an outside library (diffx), written from its callers.
package org.obvavik.diffx.load;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.config.DiffConfig;
import org.obvavik.diffx.xml.NamespaceSet;
import org.obvavik.diffx.xml.Sequence;
import org.obvavik.diffx.xml.XMLToken;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads XML into a sequence of tokens with a SAX parser: each element gives its start, its
 * attributes (sorted by namespace and name, as their order does not matter) and its end; text is
 * split into words and runs of white space as the configuration says. Comments and processing
 * instructions are left out.
 */
public final class SAXLoader {

  private static final Pattern WORDS = Pattern.compile("\\s+|\\S+");

  private static final Comparator<XMLToken> ATTRIBUTE_ORDER =
      Comparator.comparing(XMLToken::namespaceURI).thenComparing(XMLToken::name);

  private DiffConfig config = DiffConfig.getDefault();

  /**
   * @param config How to load.
   */
  public void setConfig(DiffConfig config) {
    this.config = config;
  }

  /**
   * @param xml The XML.
   * @return Its tokens.
   * @throws DiffException If it is not well-formed XML.
   */
  public Sequence load(String xml) throws DiffException {
    Handler handler = new Handler();
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
    } catch (SAXException | IOException | ParserConfigurationException ex) {
      throw new DiffException("Unable to load XML: " + ex.getMessage(), ex);
    }
    return new Sequence(handler.tokens, handler.namespaces);
  }

  /** Makes the tokens from the SAX events. */
  private final class Handler extends DefaultHandler {

    final List<XMLToken> tokens = new ArrayList<>();

    final NamespaceSet namespaces = NamespaceSet.noNamespace();

    private final StringBuilder text = new StringBuilder();

    @Override
    public void startPrefixMapping(String prefix, String uri) {
      this.namespaces.add(uri, prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      flushText();
      this.tokens.add(new XMLToken(XMLToken.Type.START_ELEMENT, uri, localName, ""));
      List<XMLToken> attributes = new ArrayList<>();
      for (int i = 0; i < atts.getLength(); i++) {
        attributes.add(new XMLToken(XMLToken.Type.ATTRIBUTE, atts.getURI(i), atts.getLocalName(i), atts.getValue(i)));
      }
      attributes.sort(ATTRIBUTE_ORDER);
      this.tokens.addAll(attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      flushText();
      this.tokens.add(new XMLToken(XMLToken.Type.END_ELEMENT, uri, localName, ""));
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      this.text.append(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
      this.text.append(ch, start, length);
    }

    private void flushText() {
      if (this.text.isEmpty()) return;
      if (SAXLoader.this.config.isSplitWords()) {
        Matcher m = WORDS.matcher(this.text);
        while (m.find()) this.tokens.add(XMLToken.text(m.group()));
      } else {
        this.tokens.add(XMLToken.text(this.text.toString()));
      }
      this.text.setLength(0);
    }
  }

}
