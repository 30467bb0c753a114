package com.obvavik.ai.data;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * What the media chunkers share: text normalisation and XML parsing.
 */
public final class MediaChunkers {

  private MediaChunkers() {
  }

  /**
   * @return The text with line ends made "\n", spaces and tabs within lines collapsed, each line
   *         trimmed and runs of blank lines kept as one.
   */
  public static String normalizePlainText(String text) {
    // "\r\n" is replaced before a lone "\r", so a Windows line end becomes one line end and not
    // two. The limit -1 keeps trailing empty lines for the loop below.
    String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
    StringBuilder out = new StringBuilder();
    boolean blank = false;
    for (String line : lines) {
      // Only spaces, tabs and no-break spaces are collapsed. Other white space is left to trim(),
      // which acts only at the ends.
      String l = line.replaceAll("[ \\t\\u00A0]+", " ").trim();
      if (l.isEmpty()) {
        // A blank line is remembered only once text has been written, so blank lines before the
        // first text are dropped.
        blank = out.length() > 0;
        continue;
      }
      // Example: "a\n\n\n  b" gives "a\n\nb", and "a\n b" gives "a\nb".
      if (out.length() > 0) out.append(blank ? "\n\n" : "\n");
      out.append(l);
      blank = false;
    }
    return out.toString();
  }

  /**
   * @return The text on one line, all white space collapsed to single spaces.
   */
  public static String normalizeInlineText(String text) {
    return text.replaceAll("\\s+", " ").trim();
  }

  /**
   * Parses XML without loading DTDs or external entities.
   *
   * @throws ParserConfigurationException If no parser can be made.
   * @throws SAXException If it is not well-formed XML.
   * @throws IOException If it cannot be read.
   */
  public static Document parseXml(String xml) throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness, tags are matched by their name as written, prefix included.
    factory.setNamespaceAware(false);
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    // setFeature throws ParserConfigurationException when the parser in use does not know this
    // feature name.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    // Any DTD or external entity that is still requested resolves to empty input instead of being
    // read.
    builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    return builder.parse(new InputSource(new StringReader(xml)));
  }

  /**
   * Adds the text of the first element of that name under the root, after a prefix.
   */
  public static void addElementText(Element root, String tag, String prefix, List<String> lines) {
    // getElementsByTagName searches all descendants in document order, not only direct children.
    NodeList elements = root.getElementsByTagName(tag);
    if (elements.getLength() > 0) {
      String text = normalizeInlineText(elements.item(0).getTextContent());
      if (!text.isEmpty()) lines.add(prefix + text);
    }
  }

  /**
   * Adds the text of every element of that name under the root, each after a prefix.
   */
  public static void addVisibleText(Element root, String tag, String prefix, List<String> lines) {
    NodeList elements = root.getElementsByTagName(tag);
    for (int i = 0; i < elements.getLength(); i++) {
      // Elements whose text is empty after normalising add no line.
      String text = normalizeInlineText(elements.item(i).getTextContent());
      if (!text.isEmpty()) lines.add(prefix + text);
    }
  }

  /**
   * @return Whether the element has child elements.
   */
  public static boolean hasElementChildren(Element element) {
    // Only element children count. Text, comments and processing instructions are ignored.
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) return true;
    }
    return false;
  }
}
