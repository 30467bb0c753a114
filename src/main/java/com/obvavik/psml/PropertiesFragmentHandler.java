/*
 * Reads a PSML fragment as SAX events and writes it back out through an `XMLWriter` into a
 * character buffer. Along the way it records the fragment element's name and type, every named
 * property, and the value of each single-valued property. The output is split in two. When the
 * first `metadata` ends, or whenever a fragment or `properties` element ends, everything buffered
 * so far becomes `beforexml` and the buffer is reset, so `getAfterXML` returns only what follows.
 * The getters are meaningful only after parsing has finished.
 */
package com.obvavik.psml;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.common.util.Strings;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handle a PSML fragment adapted for the properties-based editor.
 *
 */
public final class PropertiesFragmentHandler extends DefaultHandler {

  private static final String METADATA_ELEMENT = "metadata";
  private static final String PROPERTIES_ELEMENT = "properties";
  private static final String PROPERTY_ELEMENT = "property";
  private static final String TYPE_ATTRIBUTE = "type";
  private static final String NAME_ATTRIBUTE = "name";

  /**
   * Where the XML is generated into.
   */
  private XMLWriter xml = null;

  /**
   * Where the XML is buffered.
   */
  private CharArrayWriter xmlbuffer = new CharArrayWriter();

  /**
   * Where the XML before {@code metadata} is buffered.
   */
  private String beforexml = "";

  /**
   * The name of the fragment element.
   */
  private String fragElement;

  /**
   * The type of the fragment.
   */
  private String fragType;

  /**
   * The name of the properties within the fragment.
   */
  private final List<String> propertyNames = new ArrayList<>();

  /**
   * The values of the properties (Map<String, String> - name, value).
   */
  private final Map<String, String> propertyValues = new HashMap<>();

  /**
   * The writer and the buffer are linked here, so every element and text event lands in
   * `xmlbuffer`.
   */
  public PropertiesFragmentHandler() {
    this.xml = new XMLWriterNSImpl(this.xmlbuffer);
  }

  public String getFragmentElement() {
    return this.fragElement;
  }

  public String getFragmentType() {
    return this.fragType;
  }

  public List<String> getPropertyNames() {
    return this.propertyNames;
  }

  public Map<String, String> getPropertyValues() {
    return this.propertyValues;
  }

  public String getBeforeXML() {
    return this.beforexml;
  }

  public String getAfterXML() {
    return this.xmlbuffer.toString();
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    // `XMLWriter` takes the URI first and the prefix second, the reverse of the SAX argument
    // order.
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
    // Properties fragment
    if (PSMLContentUtils.isFragmentElement(lName) || PROPERTIES_ELEMENT.equals(lName)) {
      // A `type` attribute that is absent leaves `fragType` null.
      this.fragElement = lName;
      this.fragType = atts.getValue(TYPE_ATTRIBUTE);
    }
    else if (PROPERTY_ELEMENT.equals(lName) && atts.getValue(NAME_ATTRIBUTE) != null) {
      String name = atts.getValue(NAME_ATTRIBUTE);
      // Every named property is listed, even one whose value is not kept. A duplicate name appears
      // twice in the list, while the map keeps only the last value.
      this.propertyNames.add(name);
      String datatype = atts.getValue("datatype");
      // A value is kept only when the datatype is absent, text, date or datetime, `count` is
      // absent or "1", and there is no `multiple` attribute. For example, `datatype="xref"` or
      // `count="2"` records the name but no value.
      if ((datatype == null
        || "text".equals(datatype)
        || "date".equals(datatype)
        || "datetime".equals(datatype))
        && (atts.getValue("count") == null || "1".equals(atts.getValue("count")))
        && atts.getValue("multiple") == null) {
        this.propertyValues.put(name, atts.getValue("value") == null ? "" : atts.getValue("value"));
      }
    }
    else if (METADATA_ELEMENT.equals(lName)) {
      // Any `metadata` element marks the fragment as a `properties` fragment.
      this.fragElement = PROPERTIES_ELEMENT;
    }
    try {
      // An empty namespace URI is passed as null, so the element is written without a namespace.
      this.xml.openElement(Strings.isEmpty(uri) ? null : uri, lName, false);
      for (int i = 0; i < atts.getLength(); i++) {
        this.xml.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
      }
    } catch (IOException ex) {
      throw new SAXException("Failed to open element " + lName, ex);
    }
  }

  @Override
  public void endElement(String uri, String lName, String qName) throws SAXException {
    try {
      if (this.beforexml.isEmpty() && METADATA_ELEMENT.equals(lName)) {
        // Only the first `metadata` end does this, while `beforexml` is still empty. A
        // `properties` element is opened and a space is written into it, then the buffer up to
        // that point is taken as `beforexml`. The `properties` close tag and the `metadata` close
        // tag go into the reset buffer.
        this.xml.openElement(PROPERTIES_ELEMENT);
        this.xml.writeText(' ');
        this.beforexml = this.xmlbuffer.toString();
        this.xmlbuffer.reset();
        this.xml.closeElement();
      } else if (PSMLContentUtils.isFragmentElement(lName) || PROPERTIES_ELEMENT.equals(lName)) {
        // The space is written before the snapshot, so the snapshot ends with text inside this
        // element, and its close tag begins the after part. This replaces any earlier `beforexml`.
        this.xml.writeText(' ');
        this.beforexml = this.xmlbuffer.toString();
        this.xmlbuffer.reset();
      }
      this.xml.closeElement();
    } catch (IOException ex) {
      throw new SAXException("Failed to close element " + lName, ex);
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
