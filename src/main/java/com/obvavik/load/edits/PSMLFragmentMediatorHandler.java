package com.obvavik.load.edits;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the fragments of PSML content (a document, or a fragment with its fragment info) into
 * {@link Fragment}s: their content split into text and xrefs, so they can be compared; the
 * <code>metadata</code> is the fragment "default".
 */
public final class PSMLFragmentMediatorHandler extends DefaultHandler {

  /** The elements that are xrefs. */
  private static final Set<String> XREFS = Set.of("xref", "blockxref", "image", "link");

  /**
   * The document every xref read here is created against.
   */
  private final URI uri;

  private final Database db;

  /**
   * Compared with the id of the nearest "section" start tag seen so far. Metadata is read whatever
   * this is.
   */
  private final String onlySection;

  private final String onlyFragment;

  /**
   * Keyed by fragment id in reading order. A later fragment with the same id replaces the earlier
   * one but keeps its position.
   */
  private final Map<String, Fragment> fragments = new LinkedHashMap<>();

  /**
   * The id of the last "section" start tag seen outside a fragment. It is not reset when the
   * section ends.
   */
  private String section;

  private Fragment current;

  /**
   * The number of open elements in the current fragment, counting the fragment element itself.
   * Returning to 0 closes the fragment.
   */
  private int depth = 0;

  private List<ContentPart> parts;

  private StringBuilder text = new StringBuilder();

  /**
   * Non-null only while inside an xref element. Everything up to its end tag goes to xrefContent
   * instead of text.
   */
  private XRef xref;

  private StringBuilder xrefContent;

  private String xrefId;

  /**
   * Counts the xref element itself as 1, so nested elements inside it do not end the xref early.
   */
  private int xrefDepth = 0;

  /**
   * @param uri          The document
   * @param db           The database, to compare xrefs with those stored
   * @param onlySection  The section to read, <code>null</code> for all
   * @param onlyFragment The fragment to read, <code>null</code> for all
   */
  public PSMLFragmentMediatorHandler(URI uri, Database db, String onlySection, String onlyFragment) {
    this.uri = uri;
    this.db = db;
    this.onlySection = onlySection;
    this.onlyFragment = onlyFragment;
  }

  /**
   * @param in The PSML
   * @throws SAXException If it is not well-formed
   * @throws IOException  If it cannot be read
   */
  public void parse(InputStream in) throws SAXException, IOException {
    try {
      XMLReader reader = XMLHelpers.safeXMLReader();
      reader.setContentHandler(this);
      reader.parse(new InputSource(in));
    } catch (ParserConfigurationException ex) {
      // Wrapped so that callers only deal with SAX and I/O failures.
      throw new SAXException(ex);
    }
  }

  /**
   * @param id The id of a fragment ("default" for the metadata)
   * @return The fragment read, <code>null</code> if none
   */
  public Fragment getFragment(String id) {
    return this.fragments.get(id);
  }

  @Override
  public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException {
    // Outside a fragment only a metadata or fragment element that passes both filters starts one.
    // Every other element is skipped without touching depth.
    if (this.current == null) {
      if ("section".equals(qName)) this.section = atts.getValue("id");
      boolean metadata = "metadata".equals(qName);
      // Fragment elements without an id are never read, but metadata always gets the id "default".
      String id = metadata ? "default" : atts.getValue("id");
      if ((metadata || PSMLContentUtils.isFragmentElement(qName)) && id != null
          && (this.onlyFragment == null || this.onlyFragment.equals(id))
          && (metadata || this.onlySection == null || this.onlySection.equals(this.section))) {
        this.current = new Fragment(id, qName);
        this.current.setSectionId(this.section);
        this.current.setLabels(atts.getValue("labels"));
        this.parts = new ArrayList<>();
        this.depth = 0;
      } else {
        return;
      }
    }
    this.depth++;
    if (this.xref != null) {
      this.xrefDepth++;
      this.xrefContent.append(start(qName, atts));
    } else if (XREFS.contains(qName) && this.depth > 1) {
      // Pending text is flushed first so that parts keep document order: text, xref, text.
      flush();
      this.xref = new XRef(this.uri, this.current.getFragment(), atts, qName, false, true);
      this.xrefId = atts.getValue("id");
      this.xrefContent = new StringBuilder();
      this.xrefDepth = 1;
    } else {
      this.text.append(start(qName, atts));
    }
  }

  @Override
  public void endElement(String ns, String localName, String qName) throws SAXException {
    if (this.current == null) return;
    this.depth--;
    if (this.xref != null) {
      // Only the end tag of the xref element itself finishes it. That tag is not written into the
      // content, but the tags of nested elements are.
      if (--this.xrefDepth > 0) {
        this.xrefContent.append("</").append(qName).append('>');
        return;
      }
      this.xref.setContent(this.xrefContent.toString());
      this.parts.add(new ContentPart(this.xref));
      this.current.addXref(this.xref);
      // The flag is only ever set to true, so one modified xref marks the whole fragment.
      if (modified(this.xref, this.xrefId)) this.current.setHasModifiedXRefs(true);
      this.xref = null;
      return;
    }
    // The fragment element's own start and end tags are also written into the text, so the first
    // and last text parts carry them.
    this.text.append("</").append(qName).append('>');
    if (this.depth == 0) {
      flush();
      this.current.addContents(this.parts);
      this.fragments.put(this.current.getFragment(), this.current);
      this.current = null;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (this.current == null) return;
    // Character data is escaped so that text parts are markup, comparable with the serialised
    // start tags.
    String s = escape(new String(ch, start, length));
    if (this.xref != null) this.xrefContent.append(s);
    else this.text.append(s);
  }

  /** Whether an xref with an id differs from the one stored. */
  private boolean modified(XRef x, String id) throws SAXException {
    // Without a database or an xref id, the xref is never reported as modified.
    if (this.db == null || id == null) return false;
    try {
      XLink stored = DatabaseQuery.getXLinkById(this.db, Long.valueOf(id));
      // A stored xref that no longer exists counts as modified. A non-numeric id aborts the whole
      // parse through the SAXException below.
      return stored == null || !new ContentPart(new XRef(stored)).toComparisonString().equals(new ContentPart(x).toComparisonString());
    } catch (DatabaseException | NumberFormatException ex) {
      throw new SAXException("Unable to load xref " + id, ex);
    }
  }

  private void flush() {
    // Empty text adds no part. The same string is passed for both arguments of the part.
    if (this.text.length() > 0) this.parts.add(new ContentPart(this.text.toString(), this.text.toString()));
    this.text = new StringBuilder();
  }

  private static String start(String name, Attributes atts) {
    StringBuilder s = new StringBuilder("<").append(name);
    for (int i = 0; i < atts.getLength(); i++) {
      // Quotes are escaped after &, < and >, so a value a"b&c becomes a&quot;b&amp;c and the
      // &quot; is not escaped again.
      s.append(' ').append(atts.getQName(i)).append("=\"").append(escape(atts.getValue(i)).replace("\"", "&quot;")).append('"');
    }
    return s.append('>').toString();
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
