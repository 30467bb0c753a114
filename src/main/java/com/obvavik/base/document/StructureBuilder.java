package com.obvavik.base.document;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A handler of PSML that builds the structure of the document as it is parsed: its sections in
 * order, each with the IDs of its fragments.
 *
 * <p>Handlers extending it call its methods for the elements they want in the structure, and keep
 * {@link #inMediaFragment} as they go through media fragments (whose content is not PSML).
 */
public abstract class StructureBuilder extends DefaultHandler {

  /** How deep the handler is in media fragments: 0 outside. */
  protected int inMediaFragment = 0;

  /** The fragment IDs by section ID, in document order. */
  private final Map<String, List<String>> structure = new LinkedHashMap<>();

  /** The fragment IDs of the current section, <code>null</code> outside sections. */
  private List<String> section;

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // Elements inside media fragments are not PSML, so sections and fragments found there are not
    // recorded.
    if (this.inMediaFragment > 0) return;
    if ("section".equals(localName)) {
      String id = atts.getValue("id");
      this.section = new ArrayList<>();
      // A section without an ID is keyed by its position among the sections so far: the third
      // section gives "section-3".
      this.structure.put(id != null ? id : "section-" + (this.structure.size() + 1), this.section);
    } else if (PSMLContentUtils.isFragmentElement(localName) && this.section != null && atts.getValue("id") != null) {
      this.section.add(atts.getValue("id"));
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Sections are not nested here: closing one drops the current list until the next section
    // starts.
    if (this.inMediaFragment == 0 && "section".equals(localName)) this.section = null;
  }

  /**
   * @return The sections of the document by ID, in order, each with its fragment IDs in order
   */
  public Map<String, List<String>> getStructure() {
    // The map itself is returned, not a copy, and it grows while parsing goes on.
    return this.structure;
  }

}
