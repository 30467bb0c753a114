// Small replacement of an outside library (psml toc), written from its callers.
package org.obvavik.psml.toc;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The configuration of a type of publication: which types of xrefs include a document in the
 * publication tree.
 *
 * <p>Read from a <code>publication-config.xml</code> file: the attribute <code>xref-types</code> of
 * its <code>toc</code> element lists those types, separated by spaces or commas; without it, xrefs
 * of type "embed" and "transclude" build the tree.
 */
public final class PublicationConfig {

  /** The configuration used when a publication type has no file. */
  public static final PublicationConfig DEFAULT = new PublicationConfig(Set.of("embed", "transclude"));

  private final Set<String> types;

  private PublicationConfig(Set<String> types) {
    this.types = types;
  }

  /**
   * @param file A <code>publication-config.xml</code> file.
   * @return The configuration it holds.
   *
   * @throws IOException If the file cannot be read or is not well-formed XML.
   */
  public static PublicationConfig load(File file) throws IOException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      NodeList tocs = factory.newDocumentBuilder().parse(file).getElementsByTagName("toc");
      String types = tocs.getLength() == 0 ? "" : ((Element) tocs.item(0)).getAttribute("xref-types").trim();
      if (types.isEmpty()) return DEFAULT;
      return new PublicationConfig(new HashSet<>(Arrays.asList(types.split("[\\s,]+"))));
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IOException("Invalid publication config "+file.getName()+": "+ex.getMessage(), ex);
    }
  }

  /**
   * @param xreftype The type of an xref (its "type" attribute in PSML), may be <code>null</code>.
   * @return <code>true</code> if xrefs of that type include their target in the publication tree.
   */
  public boolean follows(String xreftype) {
    return xreftype != null && this.types.contains(xreftype);
  }

}
