package com.obvavik.xref;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.document.StructureBuilder;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.xml.FatalErrorHandler;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * An XML handler that extracts XRefs from a file.
 *
 * <p>This handler will return contents in different parts: the content of
 * each fragment, and then the XRefs for each fragment.
 */
public final class XRefHandler extends StructureBuilder {

  /**
   * The SAX parser factory.
   */
  private static SAXParserFactory factory;

  /**
   * List of errors.
   */
  private final List<String> errors = new ArrayList<>();

  /**
   * The URI of the document being processed
   */
  private final URI currentUri;

  /**
   * The content of the fragments, xrefs and other text.
   */
  private final Map<String, List<ContentPart>> _contents = new ConcurrentHashMap<>();

  /**
   * The XML being written within a fragment.
   */
  private XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);

  /**
   * The namespaces currently mapped, by prefix.
   */
  private final Map<String, String> namespaces = new HashMap<>();

  /**
   * The current fragment ID.
   */
  private String currentFragment = null;

  /**
   * The content of the current XRef being written.
   */
  private XMLStringWriter currentXRefContent = null;

  /**
   * The XRef for which content is being read.
   */
  private XRef currentXRef = null;

  /**
   * Whether to include unresolved xrefs in result
   */
  private boolean includeUnresolvedXRefs = false;

  /**
   * Whether or not to build the document structure
   */
  private final boolean buildStructure;

  /**
   * A new XRefHandler for the specified URI.
   *
   * @param uri the URI processed in this handler.
   * @param buildStructure whether to build the document structure
   */
  public XRefHandler(URI uri, boolean buildStructure) {
    if (uri == null)
      throw new NullPointerException("No specified URI.");
    this.currentUri = uri;
    this.buildStructure = buildStructure;
  }

  /**
   * Set whether unresolved xrefs should be included in result.
   * @param includeUnresolvedXRefs whether to include the unresolved xrefs
   */
  public void setIncludeUnresolvedXRefs(boolean includeUnresolvedXRefs) {
    this.includeUnresolvedXRefs = includeUnresolvedXRefs;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    this.namespaces.put(prefix, uri);
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    this.namespaces.remove(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {

    // build up doc structure
    if (this.buildStructure) {
      super.startElement(uri, localName, qName, atts);
    }

    // Inside a media fragment the counter is above zero, so links there are neither extracted nor
    // used to split the content.
    if (    ("xref".equalsIgnoreCase(localName)
          || "blockxref".equalsIgnoreCase(localName)
          || "image".equalsIgnoreCase(localName)
          || "link".equalsIgnoreCase(localName))
        && this.inMediaFragment == 0) {
      this.currentXRef = new XRef(this.currentUri, this.currentFragment, atts, localName, false, false);
      // Writing empty text closes any pending start tag, so the buffer holds well-formed markup
      // before it is saved as the part ahead of the xref.
      this.xml.writeText("");
      addContent(this.xml.toString()); // add content before xref
      addContent(this.currentXRef); // add xref
      // From this point until the matching end tag, the elements and text go into the xref's own
      // content buffer rather than the fragment buffer.
      this.currentXRefContent = new XMLStringWriter(XML.NamespaceAware.Yes);
    } else if (this.currentXRefContent != null) {
      // within xref content
      this.currentXRefContent.openElement(localName, true);
      for (int i = 0; i < atts.getLength(); i++) {
        this.currentXRefContent.attribute(atts.getLocalName(i), atts.getValue(i));
      }
    } else {
      // A section or fragment with no id keeps the previous fragment id; a set id, for example
      // from setOnlyFragment, still starts a new list.
      if (("section".equalsIgnoreCase(localName) || PSMLContentUtils.isFragmentElement(localName)) && this.inMediaFragment == 0) {
        String frag = atts.getValue("id");
        if (frag != null) {
          this.currentFragment = frag;
        }
        // new fragment
        if (this.currentFragment != null) {
          // Putting a new list replaces any parts collected earlier under the same id.
          this._contents.put(this.currentFragment, new ArrayList<ContentPart>());
        }
        // no content yet
        resetWriters();
      } else if ("properties".equalsIgnoreCase(localName) && this.inMediaFragment == 0) {
        // Properties are collected under the fixed key "default".
        this.currentFragment = "default";
        this._contents.put(this.currentFragment, new ArrayList<ContentPart>());
        resetWriters();
      }
      if (this.currentFragment != null) {
        this.xml.openElement(uri, localName, true);
        for (int i = 0; i < atts.getLength(); i++) {
          String auri = atts.getURI(i);
          // SAX reports "no namespace" as an empty string; it is turned into null so that the
          // writer adds no prefix for the attribute.
          if (auri != null && auri.length() == 0) {
            auri = null;
          }
          this.xml.attribute(auri, atts.getLocalName(i), atts.getValue(i));
        }
      }
    }
    // The counter is raised after the checks above, so the media fragment element itself is still
    // handled as normal content.
    if (PSMLContentUtils.isMediaFragmentElement(localName)) {
      this.inMediaFragment++;
    }
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {

    // The counter is lowered before the checks below, so the closing tag of a media fragment is
    // matched at the same depth as its opening tag.
    if (PSMLContentUtils.isMediaFragmentElement(localName)) {
      this.inMediaFragment--;
    }

    // close doc structure
    if (this.buildStructure) {
      super.endElement(uri, localName, name);
    }

    // The name is compared without regard to case, so this matches the "blockxref" test in
    // startElement.
    if (   ("xref".equalsIgnoreCase(localName)
         || "blockXref".equalsIgnoreCase(localName)
         || "image".equalsIgnoreCase(localName)
         || "link".equalsIgnoreCase(localName))
        && this.inMediaFragment == 0) {
      if (this.currentXRef == null)
        return; // error...

      // The fragment buffer restarts after each xref so that the text following it becomes a new
      // part; the namespace mappings are kept.
      resetWriters();

      String content = this.currentXRefContent == null ? null : this.currentXRefContent.toString();
      if (content != null && !content.isEmpty()) {
        this.currentXRef.setContent(content);

        // For a manual display, the plain text of the link content becomes the title when no title
        // is set.
        if ("manual".equals(this.currentXRef.getDisplay())) {
          // use the xref content as title if there is none
          String title = this.currentXRef.getTitle();
          if (title == null || title.isEmpty()) {
            this.currentXRef.setTitle(XMLHelpers.xmlToText(content));
          }
        }
      }
      this.currentXRef = null;
      this.currentXRefContent = null;
    } else if (this.currentXRefContent != null) {
      // within xref content
      this.currentXRefContent.closeElement();
    } else {
      if (this.currentFragment != null) {
        // The raw end tag uses the qualified name, which keeps any prefix that was used in the
        // opening tag.
        this.xml.writeXML("</" + name + ">");
      }
      // End of fragment?
      if ((PSMLContentUtils.isFragmentElement(localName) ||
           "properties".equalsIgnoreCase(localName))
            && this.inMediaFragment == 0) {
        addContent(this.xml.toString()); // save content before end of fragment
        if (this.currentFragment != null) {
          // Properties are always kept. A fragment that contains no xref is dropped, so only
          // fragments that hold links are reported.
          boolean removeContents = !"properties".equalsIgnoreCase(localName);
          // Remove new content if it only contains text, no xrefs
          List<ContentPart> parts = this._contents.get(this.currentFragment);
          for (int i = 0; removeContents && i < parts.size(); i++) {
            if (parts.get(i).xrefContent != null) {
              removeContents = false;
            }
          }
          if (removeContents) {
            this._contents.remove(this.currentFragment);
          }
        }
        this.currentFragment = null;
      }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {

    // building pre-structure
    if (this.buildStructure) {
      super.characters(ch, start, length);
    }

    // Text inside an xref belongs to the xref content only; currentXRefContent is always set
    // together with currentXRef.
    if (this.currentXRef != null) {
      this.currentXRefContent.writeText(ch, start, length);
    } else if (this.currentFragment != null) {
      this.xml.writeText(ch, start, length);
    }
  }

  @Override
  public void endDocument() throws SAXException {
    // Text still pending at the end of the document is saved as a final part.
    addContent(this.xml.toString());
  }

  /**
   * @return the fragments sections
   */
  public Iterator<String> getFragments() {
    // Iteration over the ConcurrentHashMap keys follows no particular order, not the order of the
    // fragments in the document.
    return this._contents.keySet().iterator();
  }

  /**
   * Get the contents of a fragment.
   *
   * @param fragment the fragment ID
   * @return the PSML content of the fragment, including XRefs and XRef content.
   */
  public StringBuffer getContents(String fragment) {
    StringBuffer newContents = new StringBuffer();
    List<ContentPart> contents = this._contents.get(fragment);
    if (contents != null) {
      for (ContentPart part : contents) {
        newContents.append(part.toString());
      }
    }
    return newContents;
  }

  /**
   * Get the XRefs from the specified section.
   *
   * @param fragment the section to get XRefs from
   * @return the list of XRefs
   */
  public Iterator<XRef> getXRefs(String fragment) {
    List<XRef> xrefs = new ArrayList<>();
    List<ContentPart> contents = this._contents.get(fragment);
    if (contents != null) {
      for (ContentPart part : contents) {
        if (part.xrefContent != null) {
          xrefs.add(part.xrefContent);
        }
      }
    }
    return xrefs.iterator();
  }

  /**
   * @return the list of errors collected when parsing.
   */
  public List<String> getErrors() {
    return this.errors;
  }

  /**
   * Document must be sub-parsed to get content. Set the current fragment to be processed
   * when parsing.
   *
   * @param fragment the fragment (other fragments are ignored)
   */
  public void setOnlyFragment(String fragment) {
    this.currentFragment = fragment;
  }

  /**
   * Parses the specified PSML content with this handler.
   *
   * @param xmlContents The PSML content to parse.
   * @throws SAXException Should an error occur.
   * @throws IOException Should an I/O error occur.
   * @throws ParserConfigurationException If the parser could not be configured properly
   */
  public void parse(InputStream xmlContents) throws SAXException, IOException, ParserConfigurationException {
    // The factory is created lazily and is shared; without synchronisation, two handlers starting
    // at the same time may each build one.
    if (factory == null) {
      initFactory();
    }
    XMLReader reader = factory.newSAXParser().getXMLReader();
    reader.setContentHandler(this);
    reader.setErrorHandler(new FatalErrorHandler());
    reader.parse(new InputSource(xmlContents));
  }

  /**
   * Initialise the shared SAX parser factory.
   *
   * @throws SAXException Should an error occur.
   * @throws ParserConfigurationException If the parser could not be configured properly
   */
  private static void initFactory() throws SAXException, ParserConfigurationException {
    SAXParserFactory f = XMLHelpers.safeSAXParserFactory();
    f.setValidating(false);
    f.setNamespaceAware(true);
    XRefHandler.factory = f;
  }

  private void resetWriters() {
    this.xml = new XMLStringWriter(XML.NamespaceAware.Yes);
    // Set mapping
    for (String prefix : this.namespaces.keySet()) {
      this.xml.setPrefixMapping(this.namespaces.get(prefix), prefix);
    }
  }

  /**
   * Add the specified content to the current fragment.
   *
   * @param content the content to add.
   */
  private void addContent(String content) {
    if (this.currentFragment == null) {
      return;
    }
    List<ContentPart> contents = this._contents.get(this.currentFragment);
    if (contents == null) {
      return;
    }
    contents.add(new ContentPart(content));
  }

  /**
   * Add the specified XRef to the current fragment.
   *
   * @param xref the XRef to add.
   */
  private void addContent(XRef xref) {
    if (this.currentFragment == null) {
      return;
    }
    List<ContentPart> contents = this._contents.get(this.currentFragment);
    if (contents == null) {
      return;
    }
    contents.add(new ContentPart(xref, this.includeUnresolvedXRefs));
  }

  /**
   * Each part holds either text or an xref, never both; the constructor that is used decides
   * which.
   */
  private static class ContentPart {

    /**
     * PSML content (text or xrefs).
     */
    private final String stringContent;

    /**
     * XRef content.
     */
    private final XRef xrefContent;

    private final boolean includeUnresolvedXRefs;

    public ContentPart(String content) {
      this.stringContent = content;
      this.xrefContent = null;
      this.includeUnresolvedXRefs = false;
    }

    public ContentPart(XRef xref, boolean unresolved) {
      this.stringContent = null;
      this.xrefContent = xref;
      this.includeUnresolvedXRefs = unresolved;
    }

    @Override
    public String toString() {
      if (this.stringContent != null) {
        return this.stringContent;
      }

      // An xref with no target id counts as unresolved and is written as an empty string, so it
      // disappears from getContents unless unresolved xrefs were requested.
      if (this.xrefContent.getUriid() == null && !this.includeUnresolvedXRefs) {
        return ""; // unresolved xrefs are omitted unless requested
      }

      XMLStringWriter xsw = new XMLStringWriter(XML.NamespaceAware.No);
      try {
        this.xrefContent.xRefToPSML(xsw, null, true, true);
      } catch (IOException ex) {
        // The writer works on a string in memory, so an I/O error here is not expected and is
        // rethrown unchecked.
        throw new UnforeseenException(ex);
      }
      return xsw.toString();
    }
  }

}
