package com.obvavik.developer;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.Strings;
import com.obvavik.common.xml.FatalErrorHandler;
import com.obvavik.load.edits.ContentPart;
import com.obvavik.load.edits.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler for XML containing a metadata element.
 *
 * <p>Converts a &lt;metadata&gt; into a content part with a mediatype of "application/vnd.obvavik.psml+xml".
 *
 */
public final class PSMLMetadataHandler extends DefaultHandler {

  /**
   * Prefix for error message.
   */
  private static final String XML_WRITING_FAILED = "Failed to write XML output: ";

  /**
   * The name of the fragment containing the metadata.
   */
  private static final String METADATA_FRAGMENT = "default";

  /**
   * The SAX parser factory.
   */
  private static SAXParserFactory f = null;

  /**
   * Errors.
   */
  private final List<String> errors = new ArrayList<>();

  /**
   * Warnings.
   */
  private final List<String> warnings = new ArrayList<>();

  /**
   * Fragment to hold metadata.
   */
  private Fragment metadataFragment = null;

  /**
   * Temporary cache to add characters to.
   */
  private final StringBuilder tempCharacters = new StringBuilder();

  /**
   * The XMLWriter for the metadata part of the PSML.
   * Properties with existing values are written using those values.
   */
  private XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);

  /**
   * Existing properties mapped by name.
   */
  private Map<String, String> existingProperties = Collections.emptyMap();

  /**
   * Total properties mapped by name.
   */
  private final Map<String, String> loadedProperties = new HashMap<>();

  /**
   * The XMLWriter for another XMLStringWriter version of the metadata part of the PSML.
   * This contains ALL properties, and is used to compare the content of the loaded properties with the existing values.
   */
  private XMLWriter comparisonXml = new XMLStringWriter(XML.NamespaceAware.No);

  /**
   * The XMLWriter being used for the current property.
   */
  private XMLWriter propertyPSML = null;

  /**
   * The name of the property currently being read.
   */
  private String currentPropertyName = null;

  /**
   * Set to true to ignore elements under a property that has an existing value.
   */
  private boolean ignore = false;

  /**
   * Sets the existing properties.
   *
   * @param props The properties.
   */
  public void setExistingProperties(Map<String, String> props) {
    // A null map becomes empty, so later lookups never run against null.
    this.existingProperties = props == null ? Collections.emptyMap() : props;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    // Each metadata element replaces the fragment and both writers. Only the last one in a
    // document is kept.
    if ("metadata".equals(localName)) {
      this.metadataFragment = new Fragment(METADATA_FRAGMENT, "application/vnd.obvavik.psml+xml");
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      this.comparisonXml = new XMLStringWriter(XML.NamespaceAware.No);
    } else if (this.metadataFragment != null) {
      // Are we in a property containing an existing PSML value?
      if ("property".equals(localName)) {
        String pname = atts.getValue("name");
        // A property with an existing value is replaced by the stored PSML, and its parsed content
        // is skipped. Because ignore is set before the check below, the property element itself is
        // not opened either.
        if (this.existingProperties.containsKey(pname)) {
          try {
            // Write the existing property value
            String propPSML = this.existingProperties.get(pname);
            this.xml.writeXML(propPSML);
            // Add to comparison XML
            this.comparisonXml.writeXML(propPSML);
            // Add to loadedProperties
            this.loadedProperties.put(pname, propPSML);

            // If writing the stored value fails, ignore stays false and the parsed content goes
            // straight into the main writer instead.
            this.ignore = true;
          } catch (IOException ioe) {
            this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
          }
        } else {
          this.currentPropertyName = pname;
          // A new property collects into its own writer. Its text then becomes the
          // loadedProperties value before being copied into the main writer at its end.
          this.propertyPSML = new XMLStringWriter(XML.NamespaceAware.No);
        }
      }
      if (!this.ignore) {
        try {
          XMLWriter psml = this.propertyPSML == null ? this.xml : this.propertyPSML;
          psml.openElement(localName, true);
          // Pending text goes to the comparison copy before its own openElement. This keeps the
          // text ahead of the element there, as it already is in the main output.
          writeTempCharacters();
          this.comparisonXml.openElement(localName, true);
          // Attributes are copied by local name, so any namespace prefix is dropped in both
          // outputs.
          for (int i = 0; i < atts.getLength(); i++) {
            String name = atts.getLocalName(i);
            String value = atts.getValue(i);
            psml.attribute(name, value);
            this.comparisonXml.attribute(name, value);
          }
        } catch (IOException ioe) {
          this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
        }
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String name) {
    if ("metadata".equals(localName) && this.metadataFragment != null) {
      // Finish the fragment
      ContentPart content = null;
      try {
        this.xml.close();
        this.comparisonXml.close();
        content = new ContentPart(this.xml.toString(), this.comparisonXml.toString());
      } catch (IOException ioe) {
        this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
      }
      // A part whose text is empty is not added, so the fragment may end up with no contents.
      if (content != null && !Strings.isEmpty(content.toString())) {
        this.metadataFragment.addContents(Collections.singletonList(content));
      }

    } else if (this.metadataFragment != null) {
      // Could be in property
      XMLWriter psml = this.propertyPSML == null ? this.xml : this.propertyPSML;
      try {
        if (!this.ignore) {
          psml.closeElement();
          writeTempCharacters();
          this.comparisonXml.closeElement();
        }
        if ("property".equals(localName)) {
          // Only a property without an existing value is copied here. An existing one was written
          // when the property started.
          if (this.currentPropertyName != null
              && this.propertyPSML != null) {
            String propPSML = this.propertyPSML.toString();
            this.loadedProperties.put(this.currentPropertyName, propPSML);
            this.xml.writeXML(propPSML);
          }
          this.propertyPSML = null;
          this.currentPropertyName = null;
          // Ignoring stops at the end of the property, so the next property is processed normally.
          this.ignore = false;
        }
      } catch (IOException ioe) {
        this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
      }
    }
    this.tempCharacters.setLength(0);
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // Text is written to the main output at once but reaches the comparison copy only at the next
    // tag. Text under an ignored property is dropped from both.
    if (this.metadataFragment != null && !this.ignore) {
      try {
        String s = new String(ch, start, length);
        this.tempCharacters.append(s);
        // Could be in property
        XMLWriter psml = this.propertyPSML == null ? this.xml : this.propertyPSML;
        psml.writeText(s);
      } catch (IOException ioe) {
        this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
      }
    }
  }

  /**
   * Writes characters stored in temp StringBuilder to comparisonXML.
   * <p>
   * This has to be done after openElement, closeElement etc.
   *
   * @throws IOException If a writing error occurs.
   */
  private void writeTempCharacters() throws IOException {
    String s = this.tempCharacters.toString();
    // Whitespace-only runs such as a newline plus indentation are left out of the comparison copy.
    // Text with any other character is kept untrimmed, for example " a ".
    if (s.trim().length() > 0) {
      this.comparisonXml.writeText(s);
    }
    this.tempCharacters.setLength(0);
  }

  /**
   * @return The properties loaded from the PSML metadata part.
   */
  public Map<String, String> getProperties() {
    // Returns the live map, so it also reflects any later parse with this handler.
    return this.loadedProperties;
  }

  /**
   * @return The metadata fragment.
   */
  public Fragment getFragment() {
    return this.metadataFragment;
  }

  /**
   * @return Any errors that occurred during the parsing.
   */
  public List<String> getErrors() {
    return this.errors;
  }

  /**
   * @return Any warnings that occurred during the parsing.
   */
  public List<String> getWarnings() {
    return this.warnings;
  }

  /**
   * Parse the specified XML stream.
   *
   * @param xmlContents The XML content
   *
   * @throws org.xml.sax.SAXException If thrown while parsing.
   * @throws IOException              If thrown while parsing.
   */
  public void parse(InputStream xmlContents) throws SAXException, IOException {
    // Use the default (non-validating) parser
    XMLReader reader;
    try {
      // The factory is built on the first parse and shared by all later handlers.
      if (f == null) initFactory();
      reader = f.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException ex) {
      throw new IOException("Failed to create an XML Reader", ex);
    }
    reader.setContentHandler(this);
    reader.setErrorHandler(new FatalErrorHandler());
    try {
      reader.parse(new InputSource(xmlContents));
    } finally {
      // The caller's stream is closed here, even when parsing fails.
      xmlContents.close();
    }
  }

  private static void initFactory() throws ParserConfigurationException, SAXException {
    SAXParserFactory f = XMLHelpers.safeSAXParserFactory();
    f.setValidating(false);
    // Namespace awareness makes SAX fill localName, which every element check in this handler
    // compares against.
    f.setNamespaceAware(true);
    PSMLMetadataHandler.f = f;
  }

}
