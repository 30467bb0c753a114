package com.obvavik.base.document;

import com.obvavik.base.util.XMLHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Names of the elements of PSML content, and reading and writing PSML as a DOM.
 */
public final class PSMLContentUtils {

  private PSMLContentUtils() {
  }

  /**
   * @param name The local name of an element
   * @return Whether it is a fragment: <code>fragment</code>, <code>properties-fragment</code>,
   *         <code>xref-fragment</code>, <code>media-fragment</code>
   */
  public static boolean isFragmentElement(String name) {
    // Not "document-fragment", the wrapper of a fragment with its locator
    return "fragment".equals(name) || "properties-fragment".equals(name) || "xref-fragment".equals(name)
        || "media-fragment".equals(name);
  }

  /**
   * @param name The local name of an element
   * @return Whether it is a media fragment, whose content is not PSML
   */
  public static boolean isMediaFragmentElement(String name) {
    return "media-fragment".equals(name);
  }

  /**
   * @param in PSML (closed after reading)
   * @return It as a namespace-aware DOM, loading no external entity or DTD
   * @throws URIException If it cannot be read or parsed
   */
  static Document parse(InputStream in) throws URIException {
    // The stream is closed even when parsing fails.
    try (InputStream xml = in) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace awareness gives elements a local name, which name() and elements() rely on.
      factory.setNamespaceAware(true);
      // No external DTD is loaded and no entity reference is expanded, so parsing reads nothing
      // but the stream.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      return factory.newDocumentBuilder().parse(xml);
    } catch (ParserConfigurationException | SAXException ex) {
      throw new URIException("Unable to parse PSML: " + ex.getMessage(), ex);
    } catch (IOException ex) {
      throw new URIException("Unable to read PSML: " + ex.getMessage(), ex);
    }
  }

  /**
   * @param node        A DOM node
   * @param declaration Whether to start with an XML declaration
   * @return It as XML
   */
  static String toXML(Node node, boolean declaration) {
    try {
      Transformer t = XMLHelpers.safeTransformerFactory().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      // The declaration is given only when asked for, so a fragment can be embedded in other XML.
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
      StringWriter out = new StringWriter();
      t.transform(new DOMSource(node), new StreamResult(out));
      return out.toString();
    } catch (TransformerException ex) {
      // A failure to write is unchecked, so callers need not declare it.
      throw new IllegalStateException("Unable to write PSML: " + ex.getMessage(), ex);
    }
  }

  /**
   * @param node A DOM node
   * @return Its local name, or its name when it was made without a namespace
   */
  static String name(Node node) {
    // Nodes made with createElement have no local name, so their node name is used instead.
    return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
  }

}
