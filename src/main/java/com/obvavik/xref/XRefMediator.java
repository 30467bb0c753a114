package com.obvavik.xref;

import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Stores the cross-references of a document in the database: an xlink for each xref with a
 * target (see {@link XRef}), on the locator of its fragment, for the group; those stored that a
 * fragment no longer has are deleted.
 */
public final class XRefMediator {

  private final Group group;

  private final URI uri;

  private final Member author;

  private final Date date;

  private final Database db;

  /**
   * False by default, so xrefs are only checked unless asked otherwise.
   */
  private boolean createEdit = false;

  /**
   * By default the first error throws instead of being collected.
   */
  private boolean failOnFirstError = true;

  private boolean buildStructure = false;

  private final List<String> errors = new ArrayList<>();

  private final List<String> warnings = new ArrayList<>();

  private int created = 0;

  /**
   * Returned as is when the structure is not built.
   */
  private String structure = "<structure/>";

  /**
   * @param group  The group of the document
   * @param uri    The document
   * @param author Who the xrefs are stored for
   * @param date   When
   * @param db     The database
   */
  public XRefMediator(Group group, URI uri, Member author, Date date, Database db) {
    this.group = group;
    this.uri = uri;
    this.author = author;
    this.date = date;
    this.db = db;
  }

  /** @param createEdit Whether to store the xrefs found (otherwise only check them) */
  public void setCreateEdit(boolean createEdit) {
    this.createEdit = createEdit;
  }

  /** @param fail Whether to stop (with an exception) at the first error, rather than collect errors */
  public void setFailOnFirstError(boolean fail) {
    this.failOnFirstError = fail;
  }

  /** @param build Whether to build the structure of the document (sections and fragments) */
  public void setBuildStructure(boolean build) {
    this.buildStructure = build;
  }

  /**
   * Reads the xrefs of a document and stores those not stored yet.
   *
   * @param content The document as PSML
   * @throws XRefException If it cannot be read, or on the first error when failing on it
   */
  public void mediateNewDocument(InputStream content) throws XRefException {
    XRefHandler handler = new XRefHandler(this.uri, this.buildStructure);
    // The given stream is closed here, even when parsing fails.
    try (InputStream in = content) {
      handler.parse(in);
    } catch (Exception ex) {
      // Any parse failure, runtime ones included, is reported as an XRefException.
      throw new XRefException("Unable to parse document: " + ex.getMessage(), ex);
    }
    if (this.buildStructure) this.structure = toXML(handler.getStructure());
    // Parse errors go through error first, so in fail-first mode nothing is stored for a document
    // with one.
    for (String error : handler.getErrors()) error(error);
    try {
      for (Iterator<String> frags = handler.getFragments(); frags.hasNext();) {
        String fragment = frags.next();
        // Starts as every stored xref of the fragment, keyed by comparison form; those the
        // document still has are removed, and the rest are deleted.
        Map<String, XLink> gone = new HashMap<>();
        for (XLink xl : DatabaseQuery.getXRefsForwardURIGroupFragment(this.db, this.uri, this.group, fragment)) {
          gone.put(comparison(new XRef(xl)), xl);
        }
        // Holds the stored keys and those already met, so an xref repeated in a fragment or
        // already stored is stored once.
        Set<String> stored = new HashSet<>(gone.keySet());
        for (Iterator<XRef> xrefs = handler.getXRefs(fragment); xrefs.hasNext();) {
          XRef xref = xrefs.next();
          // Removed before resolving, so a stored xref whose twin is now unresolved or points to a
          // missing URI is kept rather than deleted.
          gone.remove(comparison(xref));
          Long uriid = xref.getUriid();
          if (uriid == null) {
            this.warnings.add("Unresolved " + xref.getElement() + " in fragment " + fragment);
            continue;
          }
          URI target = DatabaseQuery.getURIById(this.db, uriid);
          if (target == null) {
            error("No URI with ID " + uriid + " for " + xref.getElement() + " in fragment " + fragment);
          } else if (stored.add(comparison(xref)) && this.createEdit) {
            store(xref, fragment, target);
            this.created++;
          }
        }
        // The xrefs no longer in the fragment are retired
        if (this.createEdit) for (XLink xl : gone.values()) XLinkRule.deleteXLink(this.db, xl);
      }
    } catch (DatabaseException ex) {
      throw new XRefException("Unable to store xrefs: " + ex.getMessage(), ex);
    }
  }

  /** @return The structure of the document (when built) as XML */
  public String getStructureXML() {
    return this.structure;
  }

  /** @return The number of xrefs stored */
  public int getNbOfXrefsCreated() {
    return this.created;
  }

  /** @return The warnings (unresolved xrefs) */
  public List<String> getWarnings() {
    return this.warnings;
  }

  /** @return The errors */
  public List<String> getErrors() {
    return this.errors;
  }

  private void error(String error) throws XRefException {
    // In collect mode the message is kept and processing goes on.
    if (this.failOnFirstError) throw new XRefException(error);
    this.errors.add(error);
  }

  /** Stores an xref as an xlink from its fragment to its target. */
  private void store(XRef xref, String fragment, URI target) throws DatabaseException {
    Map<String, String> atts = xref.getAttributes();
    XLink xl = XLink.create(this.db);
    xl.setType(xref.getElement());
    xl.setContentRole("XRef");
    xl.setContentTitle(atts.get("title"));
    xl.setLabels(atts.get("labels"));
    xl.setDate(this.date);
    xl.setMember(this.author);
    xl.addGroups(this.group);
    StringBuilder form = new StringBuilder();
    for (Map.Entry<String, String> att : atts.entrySet()) {
      // These attributes go to the title and labels fields or the locators, so they stay out of
      // the form.
      if (List.of("title", "labels", "uriid", "frag").contains(att.getKey())) continue;
      if (form.length() > 0) form.append('&');
      // Keys and values are form-encoded, e.g. display "a b" becomes "display=a+b".
      form.append(URLEncoder.encode(att.getKey(), StandardCharsets.UTF_8)).append('=')
          .append(URLEncoder.encode(att.getValue(), StandardCharsets.UTF_8));
    }
    // No form content is added when only skipped attributes were present.
    if (form.length() > 0) xl.addContents(content("application/x-www-form-urlencoded", form.toString()));
    if (xref.getContent() != null && !xref.getContent().isEmpty()) {
      xl.addContents(content("application/vnd.obvavik.psml+xml", xref.getContent()));
    }
    xl.insert(this.db);
    LocatorRule.addXLinkToLocator(this.db, xl, this.uri, fragment, null, "xref-source", null);
    String frag = atts.get("frag");
    // A missing or empty frag attribute targets the "default" fragment.
    LocatorRule.addXLinkToLocator(this.db, xl, target, frag == null || frag.isEmpty() ? "default" : frag, null, "xref-target", null);
  }

  private Content content(String type, String data) throws DatabaseException {
    Content c = Content.create(this.db);
    c.setType(type);
    c.setData(data);
    return c;
  }

  private static String comparison(XRef xref) {
    // Stored and parsed xrefs are keyed by the same PSML form, so identical ones compare equal.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      xref.xRefToPSMLForComparison(xml);
    } catch (java.io.IOException ex) {
      // Falls back to the attribute map's text, which never equals the XML form of an identical
      // xref.
      return String.valueOf(xref.getAttributes());
    }
    return xml.toString();
  }

  /** The structure as XML: a <code>section</code> for each section with its <code>fragment</code>s. */
  private static String toXML(Map<String, List<String>> structure) {
    // E.g. {"s1": ["1", "2"]} gives a structure with section "s1" holding fragments "1" and "2".
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("structure", true);
    for (Map.Entry<String, List<String>> section : structure.entrySet()) {
      xml.openElement("section", true);
      xml.attribute("id", section.getKey());
      for (String fragment : section.getValue()) {
        xml.openElement("fragment", false);
        xml.attribute("id", fragment);
        xml.closeElement();
      }
      xml.closeElement();
    }
    xml.closeElement();
    return xml.toString();
  }
}
