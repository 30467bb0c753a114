package com.obvavik.base.xref;

import com.obvavik.base.rule.URIRule;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;

/**
 * A cross-reference of a PSML document: an <code>xref</code>, <code>blockxref</code>,
 * <code>image</code> or <code>link</code> element pointing to a URI (<code>uriid</code>) and
 * fragment (<code>frag</code>), with its attributes (<code>display</code>, <code>type</code>,
 * <code>title</code>, <code>reversetitle</code>, <code>labels</code>...) and content.
 *
 * <p>In the database an xref is an xlink with the content role "XRef" and the element name
 * as its type, its title and labels, linked to the locator of the fragment holding it (role
 * "xref-source") and to the locator of the URI and fragment it points to ("default" when it
 * names none; role "xref-target"). Its other attributes are a content of type "application/x-www-form-urlencoded"
 * (URL-encoded, "display=manual&amp;type=none"), its own content a content of type
 * "application/vnd.obvavik.psml+xml".
 */
public final class XRef {

  /** The role of the locator holding an xref. */
  private static final String SOURCE = "xref-source";

  /** The type of the content holding the attributes of an xref. */
  private static final String ATTRIBUTES = "application/x-www-form-urlencoded";

  /** The type of the content holding the content of an xref. */
  private static final String PSML = "application/vnd.obvavik.psml+xml";

  /** The attributes given by the target of an xref rather than by its author. */
  private static final Set<String> RESOLVED = Set.of("uriid", "href", "mediatype", "urititle", "urilabels",
      "documenttype", "unresolved", "archived", "external");

  private final String element;

  private final Map<String, String> attributes = new LinkedHashMap<>();

  private String content;

  private Long id;

  private URI source;

  private String fragment;

  private URI target;

  /**
   * An xref read from PSML.
   *
   * @param source       The document holding it
   * @param fragment     The fragment holding it
   * @param atts         Its attributes
   * @param element      Its element name
   * @param keepResolved Whether to keep what its target gave it (<code>href</code>,
   *                     <code>mediatype</code>, <code>urititle</code>...) rather than leave it to be
   *                     given again; its <code>uriid</code> is always kept
   * @param keepId       Whether to keep its <code>id</code> (that of its xlink)
   */
  public XRef(URI source, String fragment, Attributes atts, String element, boolean keepResolved, boolean keepId) {
    this.source = source;
    this.fragment = fragment;
    this.element = element;
    for (int i = 0; i < atts.getLength(); i++) {
      // A parser that is not namespace-aware gives an empty local name, so the qualified name is
      // used instead.
      String name = atts.getLocalName(i).isEmpty() ? atts.getQName(i) : atts.getLocalName(i);
      if ("id".equals(name)) {
        // Only an all-digit id is kept; any other id is dropped without error.
        if (keepId && atts.getValue(i).matches("\\d+")) this.id = Long.valueOf(atts.getValue(i));
      } else if (keepResolved || "uriid".equals(name) || !RESOLVED.contains(name)) {
        // The uriid is always kept because it names the target; the other resolved attributes are
        // dropped so that writing takes them from the target again.
        this.attributes.put(name, atts.getValue(i));
      }
    }
  }

  /**
   * An xref stored in the database.
   *
   * @param xlink Its xlink
   */
  public XRef(XLink xlink) {
    this.id = xlink.getId();
    // An xlink without a type is read back as a plain "xref".
    this.element = xlink.getType() != null ? xlink.getType() : "xref";
    for (Content c : xlink.getContentsCol()) {
      if (ATTRIBUTES.equals(c.getType()) && c.getData() != null) {
        // The data is split on "&" before decoding, so an encoded "%26" stays inside its value.
        for (String pair : c.getData().split("&")) {
          int eq = pair.indexOf('=');
          // Only the first '=' splits a pair, so a value may hold '='. A pair with no '=' or with
          // an empty name is skipped.
          if (eq > 0) this.attributes.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
      } else if (PSML.equals(c.getType())) {
        this.content = c.getData();
      }
    }
    // These are put after the stored attributes, so the xlink's own title and labels replace any
    // with the same name.
    if (xlink.getContentTitle() != null) this.attributes.put("title", xlink.getContentTitle());
    if (xlink.getLabels() != null) this.attributes.put("labels", xlink.getLabels());
    for (LocatorForXLink lfx : xlink.getLocatorsForXLinkCol()) {
      Locator loc = lfx.getLocator();
      if (loc == null) continue;
      // A locator with no role counts as the source. Roles are matched by prefix, and every other
      // role counts as the target.
      if (lfx.getRole() == null || lfx.getRole().startsWith(SOURCE)) {
        this.source = loc.getURI();
        this.fragment = loc.getFragment();
      } else {
        this.target = loc.getURI();
        // A fragment of "default" means none, so no frag is written for it. When there are several
        // target locators, the last one wins.
        if (loc.getFragment() != null && !"default".equals(loc.getFragment())) this.attributes.put("frag", loc.getFragment());
      }
    }
    // This comes after the loop, so the target's id replaces any uriid held in the stored
    // attributes.
    if (this.target != null) this.attributes.put("uriid", this.target.getId().toString());
  }

  /**
   * @return The id of the URI it points to, <code>null</code> if it points to none (unresolved)
   */
  public Long getUriid() {
    // A target read from the database takes precedence over the uriid attribute.
    if (this.target != null) return this.target.getId();
    String uriid = this.attributes.get("uriid");
    // At most 18 digits always fits a long: 999,999,999,999,999,999 is below Long.MAX_VALUE, which
    // has 19 digits. Any other value counts as unresolved.
    return uriid != null && uriid.matches("\\d{1,18}") ? Long.valueOf(uriid) : null;
  }

  /**
   * @return The URI it points to, when it was read from the database; <code>null</code> otherwise
   */
  public URI getTargetURI() {
    return this.target;
  }

  /** @return Its element name ("xref", "blockxref", "image", "link") */
  public String getElement() { return this.element; }

  /** @return Its attributes (<code>uriid</code>, <code>frag</code>, <code>title</code>...) */
  public Map<String, String> getAttributes() { return this.attributes; }

  /** @return Its content as PSML, <code>null</code> if none */
  public String getContent() { return this.content; }

  /**
   * @return How it is displayed ("document", "manual"...), <code>null</code> if not said
   */
  public String getDisplay() {
    return this.attributes.get("display");
  }

  /**
   * @return Its title, <code>null</code> if none
   */
  public String getTitle() {
    return this.attributes.get("title");
  }

  /**
   * @param title Its title
   */
  public void setTitle(String title) {
    this.attributes.put("title", title);
  }

  /**
   * @param content Its content, as PSML
   */
  public void setContent(String content) {
    this.content = content;
  }

  /**
   * Writes the xref as PSML.
   *
   * @param xml         Where to write
   * @param element     The element to write, <code>null</code> for its own
   * @param withContent Whether to write its content
   * @param withTarget  Whether to write what its target gives it, when it was read from the
   *                    database (<code>href</code>, <code>mediatype</code>, <code>urititle</code>,
   *                    <code>documenttype</code>, <code>archived</code>)
   * @throws IOException If it cannot be written
   */
  public void xRefToPSML(XMLWriter xml, String element, boolean withContent, boolean withTarget) throws IOException {
    // Empty content is treated as no content, so the element is written empty.
    boolean hasContent = withContent && this.content != null && !this.content.isEmpty();
    xml.openElement(element != null ? element : this.element, hasContent);
    if (this.id != null) xml.attribute("id", this.id.toString());
    // Attributes are written in the order they were read, because the map is a LinkedHashMap.
    for (Map.Entry<String, String> att : this.attributes.entrySet()) xml.attribute(att.getKey(), att.getValue());
    if (withTarget && this.target != null) writeURI(xml, this.target, false);
    if (hasContent) xml.writeXML(this.content);
    xml.closeElement();
  }

  /**
   * Writes the xref as PSML in a form to compare: its attributes in order of name, without its id
   * and what its target gave it (other than <code>uriid</code>), nor <code>frag</code> "default"
   * (stored as no fragment), and its content.
   *
   * @param xml Where to write
   * @throws IOException If it cannot be written
   */
  public void xRefToPSMLForComparison(XMLWriter xml) throws IOException {
    boolean hasContent = this.content != null && !this.content.isEmpty();
    xml.openElement(this.element, hasContent);
    // Sorting by name makes two xrefs compare the same whatever order their attributes came in.
    for (Map.Entry<String, String> att : new TreeMap<>(this.attributes).entrySet()) {
      if (("uriid".equals(att.getKey()) || !RESOLVED.contains(att.getKey())) && !("frag".equals(att.getKey()) && "default".equals(att.getValue())))
        xml.attribute(att.getKey(), att.getValue());
    }
    if (hasContent) xml.writeXML(this.content);
    xml.closeElement();
  }

  /**
   * Writes the xref as seen from the URI it points to: a <code>reversexref</code> pointing to the
   * document and fragment holding it, titled with its reverse title.
   *
   * @param xml     Where to write
   * @param details Whether to write the details of the document holding it (title, path, media
   *                type, document type)
   * @throws IOException If it cannot be written
   */
  public void reverseXRefToPSML(XMLWriter xml, boolean details) throws IOException {
    xml.openElement("reversexref", false);
    if (this.id != null) xml.attribute("id", this.id.toString());
    String[] copied = {"type", "display", "reverselink", "labels"};
    for (String name : copied) {
      if (this.attributes.get(name) != null) xml.attribute(name, this.attributes.get(name));
    }
    // In the reverse view the reverse title becomes the title, and the forward title is kept as
    // forwardtitle.
    if (this.attributes.get("reversetitle") != null) xml.attribute("title", this.attributes.get("reversetitle"));
    if (getTitle() != null) xml.attribute("forwardtitle", getTitle());
    xml.attribute("forwardelement", this.element);
    // This is the fragment that holds the xref, not the one it points to.
    if (this.fragment != null) xml.attribute("frag", this.fragment);
    if (this.source != null) {
      xml.attribute("uriid", this.source.getId().toString());
      if (details) writeURI(xml, this.source, true);
    }
    xml.closeElement();
  }

  /** Writes what a URI gives the xrefs pointing to it (or from it). */
  private static void writeURI(XMLWriter xml, URI uri, boolean details) throws IOException {
    // An external URI is written in full; any other URI is written as its decoded path.
    xml.attribute("href", URIs.isExternal(uri) ? URIs.getURIString(uri) : uri.getDecodedPath());
    if (uri.getType() != null) xml.attribute("mediatype", uri.getType());
    if (uri.getDisplayTitle() != null) xml.attribute("urititle", uri.getDisplayTitle());
    // documenttype is only written for PSML URIs that have a style config.
    if (URIRule.isPSML(uri) && URIRule.getStyleConfig(uri) != null) xml.attribute("documenttype", URIRule.getStyleConfig(uri));
    if (URIRule.isArchived(uri)) xml.attribute("archived", "true");
    // docid is only written with details, as reverseXRefToPSML asks.
    if (details && uri.getDocID() != null) xml.attribute("docid", uri.getDocID());
  }

  private static String decode(String s) {
    // Form decoding also turns '+' into a space.
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

}
