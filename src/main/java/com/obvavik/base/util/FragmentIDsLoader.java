package com.obvavik.base.util;

import java.util.LinkedHashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the IDs of the fragments of a PSML document: the <code>id</code> of each
 * <code>fragment</code>, <code>properties-fragment</code>, <code>xref-fragment</code> and
 * <code>media-fragment</code> element, and "default" for the <code>metadata</code>.
 */
public final class FragmentIDsLoader extends DefaultHandler {

  /** The IDs found, in document order. */
  private final Set<String> ids = new LinkedHashSet<>();

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    // Without namespace processing the local name may be empty; the qualified name is used then.
    String name = localName == null || localName.isEmpty() ? qName : localName;
    if ("metadata".equals(name)) this.ids.add("default");
    // Any element ending in "-fragment" counts. Elements without an id are skipped, and a repeated
    // id is kept once, at its first place.
    if ("fragment".equals(name) || name.endsWith("-fragment")) {
      String id = atts.getValue("id");
      if (id != null) this.ids.add(id);
    }
  }

  /**
   * @return The fragment IDs found, in document order
   */
  public Set<String> getFragmentIDs() {
    return this.ids;
  }

}
