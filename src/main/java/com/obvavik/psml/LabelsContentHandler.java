/*
 * Copies a SAX stream element by element to the writer, keeping namespaces, attributes and text.
 * It adds a labels attribute to the first fragment element only, and only when that element has no
 * labels of its own.
 */
package com.obvavik.psml;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.io.Writer;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Adds a labels attribute to a fragment.
 *
 */
public final class LabelsContentHandler extends DefaultHandler {

  /**
   * Name of the <tt>labels</tt> attribute.
   */
  private static final String LABELS_ATTRIBUTE = "labels";

  /**
   * The target PSML writer.
   */
  private XMLWriter xml = null;

  /**
   * The new fragment labels to write down.
   */
  private String fragLabels;
  
  /**
   * Construct a new LabelsContentHandler
   * 
   * @param output  The target output.
   * @param labels  Labels to add to fragment.
   */
  LabelsContentHandler(Writer output, @Nullable String labels) {
    super();
    // The writer is created up front so prefix mappings reported before the root element can be
    // registered on it.
    this.xml = new XMLWriterNSImpl(output);
    this.fragLabels = labels;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
    boolean isFragment = PSMLContentUtils.isFragmentElement(lName);
    
    try {
      this.xml.openElement(Strings.isEmpty(uri) ? null : uri, lName, true);
      for (int i = 0; i < atts.getLength(); i++) {
        // All original attributes are copied, with an empty namespace URI passed as null.
        this.xml.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
      }
      
      if (isFragment) {
        // Labels are added only when the element has no labels attribute and the given labels are
        // non-null and non-empty.
        if (atts.getValue(LABELS_ATTRIBUTE) == null && this.fragLabels != null && !this.fragLabels.isEmpty()) {
          this.xml.attribute(LABELS_ATTRIBUTE, this.fragLabels);
        }
        // Cleared after the first fragment element whether or not labels were written, so later
        // fragments are left unchanged.
        this.fragLabels = null;
      }
    } catch (IOException ex) {
      throw new SAXException("Failed to open element "+lName, ex);
    }
  }

  @Override
  public void endElement(String uri, String lName, String qName) throws SAXException {
    try {
      // Each end event closes exactly one element opened in startElement.
      this.xml.closeElement();
    } catch (IOException ex) {
      throw new SAXException("Failed to close element "+lName, ex);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      this.xml.writeText(ch, start, length);
    } catch (IOException ex) {
      throw new SAXException("Failed to write text", ex);
    }
  }

}
