package com.obvavik.psml;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extracts the content of a incoming files.
 */
public final class IncomingContentHandler extends DefaultHandler {

  /**
   * Name of the <tt>id</tt> attribute.
   */
  private static final String ID_ATTRIBUTE = "id";

  /**
   * Name of the <tt>labels</tt> attribute.
   */
  private static final String LABELS_ATTRIBUTE = "labels";

  /**
   * Name of the <tt>type</tt> attribute.
   */
  private static final String TYPE_ATTRIBUTE = "type";

  /**
   * Name of the <tt>mediatype</tt> attribute.
   */
  private static final String MEDIATYPE_ATTRIBUTE = "mediatype";

  /**
   * The target PSML writer.
   */
  private XMLWriter xml = null;

  /**
   * The target output.
   */
  private final Writer out;

  /**
   * The new fragment ID to write down.
   */
  private final String newFragment;

  /**
   * Fragment type.
   */
  private final String fragType;

  /**
   * Uncovered fragment type from parsed document.
   */
  private String loadedFragType;

  /**
   * Media type from parsed document.
   */
  private String loadedMediaType = null;

  /**
   * The root element of the document.
   */
  private String rootElement = null;

  /**
   * Flag indicating if the media fragment element was stripped or not.
   */
  private boolean mediaFragmentStripped = false;

  /**
   * Flag to indicate that a fragment element was found.
   */
  private boolean fragmentFound = false;

  /**
   * Flag to indicate that a metadata element was found.
   */
  private boolean metadataFound = false;

  /**
   * Namespaces of the incoming document
   */
  private final Map<String, String> namespaces = new HashMap<>();

  /**
   * Flag incrementing or decrementing when starting/ending elements within a media fragment.
   * This is useful to only output the text contained within a media fragment.
   */
  private int inMediaFragment = 0;

  /**
   * Creates a new handler.
   *
   * @param output     the PSML result
   * @param newfrag    the new fragment ID
   * @param type the target fragment type
   */
  IncomingContentHandler(Writer output, String newfrag, String type) {
    // The loaded type starts as the requested type, so a media fragment's own type is used only
    // when none was requested.
    this.out = output;
    this.newFragment = newfrag;
    this.fragType = type;
    this.loadedFragType = this.fragType;
  }

  /**
   * Indicates if the loaded document had a metadata section in the file.
   *
   * @return <code>true</code> the loaded document has a metadata section; <code>false</code> otherwise.
   */
  public boolean isMetadata() {
    return this.metadataFound;
  }

  /**
   * Returns the root element of the document.
   *
   * @return root element of the document.
   */
  String getRootElement() {
    return this.rootElement;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    // Mappings are kept because the writer is created lazily; mappings seen before it exists are
    // replayed when it is created.
    this.namespaces.put(prefix, uri);
    if (this.xml!=null) {
      this.xml.setPrefixMapping(uri, prefix);
    }
  }

  @Override
  public void endPrefixMapping(String prefix) {
    this.namespaces.remove(prefix);
  }

  @Override
  public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
    if (this.rootElement == null) {
      // The first element seen is the root.
      this.rootElement = lName;
    }
    // Fragment elements nested inside a media fragment are content, not fragments, so they are
    // neither renamed nor counted.
    boolean isFragment = PSMLContentUtils.isFragmentElement(lName) && this.inMediaFragment == 0;
    if (isFragment) {
      this.fragmentFound = true;
    }
    // Properties seen before any fragment count as document metadata rather than a properties
    // fragment.
    if ("properties".equals(lName) && !this.fragmentFound) {
      this.metadataFound = true;
    }
    // The outermost media fragment element is dropped; its type and media type are kept, and only
    // its content is written.
    if (PSMLContentUtils.isMediaFragmentElement(lName) && this.inMediaFragment == 0) {
      // keep the fragment type if not defined
      if (this.loadedFragType == null) {
        this.loadedFragType = atts.getValue(TYPE_ATTRIBUTE);
      }
      this.loadedMediaType = atts.getValue(MEDIATYPE_ATTRIBUTE);
      this.mediaFragmentStripped = true;
    } else {
      if (this.xml == null) {
        this.xml = new XMLWriterNSImpl(this.out);
        for (String prefix : this.namespaces.keySet()) {
          this.xml.setPrefixMapping(this.namespaces.get(prefix), prefix);
        }
      }
      try {
        this.xml.openElement(Strings.isEmpty(uri) ? null : uri, lName, true);
        if (isFragment) {
          // The new ID replaces the incoming one; labels are dropped, and the type is replaced
          // only when a target type was given.
          this.xml.attribute(ID_ATTRIBUTE, this.newFragment);
          if (this.fragType != null) {
            this.xml.attribute(TYPE_ATTRIBUTE, this.fragType);
          }
        }
        for (int i = 0; i < atts.getLength(); i++) {
          if (!isFragment
              || (!ID_ATTRIBUTE.equals(atts.getLocalName(i))
              && !LABELS_ATTRIBUTE.equals(atts.getLocalName(i))
              && (this.fragType == null || !TYPE_ATTRIBUTE.equals(atts.getLocalName(i)))))
            this.xml.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open element "+lName, ex);
      }
    }
    if (PSMLContentUtils.isMediaFragmentElement(lName)) {
      // Counted after the element is written, so the outermost media fragment sees a depth of 0
      // and each nested one sees 1 or more.
      this.inMediaFragment++;
    }
  }

  @Override
  public void endElement(String uri, String lName, String qName) throws SAXException {
    if (PSMLContentUtils.isMediaFragmentElement(lName)) {
      this.inMediaFragment--;
    }
    // Once a media fragment was stripped, only closes inside it are written, so the stripped
    // wrapper's close tag is skipped too.
    if ((!this.mediaFragmentStripped || this.inMediaFragment > 0) && this.xml != null) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close element "+lName, ex);
      }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      if (this.xml != null) {
        this.xml.writeText(ch, start, length);
      } else {
        // Text before any written element, such as inside a stripped media fragment, goes straight
        // to the output unescaped.
        this.out.write(ch, start, length);
      }
    } catch (IOException ex) {
      throw new SAXException("Failed to write text", ex);
    }
  }

  String getLoadedFragType() {
    return this.loadedFragType;
  }

  String getLoadedMediaType() {
    return this.loadedMediaType;
  }

  /**
   * If the stylesheet finds a media fragment as root element, it needs to strip the fragment element.
   * @return if the the media fragment element has been stripped
   */
  public boolean wasMediaFragmentStripped() {
    return this.mediaFragmentStripped;
  }

}
