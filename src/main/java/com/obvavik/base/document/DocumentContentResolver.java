package com.obvavik.base.document;

import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gives the content of a URI as a group sees it: the bytes of its file, or (by default) PSML.
 *
 * <p>As PSML, a document is its file with the latest edit of each fragment by the group applied
 * (an xlink with the content role "Documentation", "Documentation-Original", or
 * "Documentation-Hidden" when the fragment was deleted, whose content is the fragment element;
 * an edit of the fragment "default" is the <code>metadata</code> element); other URIs are a
 * document holding only their edits. Its <code>documentinfo</code> describes the URI as the
 * database holds it, and the xrefs with a <code>uriid</code> get what their target gives
 * (<code>href</code>, <code>mediatype</code>, <code>urititle</code>, <code>documenttype</code>,
 * <code>archived</code>), or <code>unresolved="true"</code>. Optionally: a
 * <code>fragmentinfo</code> with a <code>locator</code> for each fragment (its last modification,
 * edit and labels), the transclusions a member may see, a member's drafts, and the context of a
 * publication.
 *
 * <p>Asked for one fragment, it gives the fragment element, or with fragment info a
 * <code>document-fragment</code> holding its locator and the fragment; the fragment "default" is
 * the metadata of the document, or the whole document if it has none. A missing fragment gives no
 * content.
 */
public final class DocumentContentResolver {

  /** The PSML resolved for no member in particular, by URI, group, options and versions. */
  public static final CacheSpec<String, byte[]> CACHE_SPEC =
      CacheSpec.of("document-content", String.class, byte[].class, 500L, 0L).withTimeToIdle(Duration.ofHours(1));

  /** How deep transclusions are followed. */
  private static final int MAX_DEPTH = 5;

  private final Long uriid;

  private final String groupName;

  private String fragment;

  private boolean fragmentInfo = false;

  private boolean psml = true;

  private UserDetails transclude;

  private Long draftMember;

  private Publication publication;

  private int position;

  private Map<String, String> parameters;

  private boolean numbered;

  private int depth = 0;

  private URIFetcherStatus status = URIFetcherStatus.UNDEFINED;

  /**
   * @param uriid     The id of the URI
   * @param groupName The name of the group whose edits apply
   */
  public DocumentContentResolver(Long uriid, String groupName) {
    this.uriid = uriid;
    this.groupName = groupName;
  }

  /**
   * @param fragment The fragment to give, <code>null</code> for the whole document
   */
  public void setFragment(String fragment) {
    this.fragment = fragment;
  }

  /**
   * @param fragmentInfo Whether to give the locators of the fragments
   */
  public void setFragmentInfo(boolean fragmentInfo) {
    this.fragmentInfo = fragmentInfo;
  }

  /**
   * @param psml Whether to give PSML (default) rather than the bytes of the file
   */
  public void setPSMLFormat(boolean psml) {
    this.psml = psml;
  }

  /**
   * @param details The member the transclusions are resolved for: only documents the member may see
   *                are transcluded
   */
  public void setTransclude(UserDetails details) {
    this.transclude = details;
  }

  /**
   * @param memberId The member whose latest drafts replace the edits of the fragments
   */
  public void includeDraftContent(Long memberId) {
    this.draftMember = memberId;
  }

  /**
   * @see #setPublication(Publication, int, Map, boolean)
   */
  public void setPublication(Publication publication, int position, boolean numbered) {
    setPublication(publication, position, null, numbered);
  }

  /**
   * Gives the document in the context of a publication: the publication and the position of the
   * document in it are in its <code>documentinfo</code>, and its placeholders get the values of the
   * parameters.
   *
   * @param publication The publication
   * @param position    The position of the document in the publication (from 1)
   * @param parameters  The values of placeholders by name, <code>null</code> for none
   * @param numbered    Whether headings marked <code>numbered="true"</code> get their number in the
   *                    publication as <code>prefix</code> ("[position].[n]...")
   */
  public void setPublication(Publication publication, int position, Map<String, String> parameters, boolean numbered) {
    this.publication = publication;
    this.position = position;
    this.parameters = parameters;
    this.numbered = numbered;
  }

  /**
   * @return Whether the content was found, after {@link #getContent(Database)}
   */
  public URIFetcherStatus getStatus() {
    return this.status;
  }

  /**
   * @param db The database
   * @return The content (empty if the fragment asked for is not there)
   * @throws URIException If the URI or its file is not found, or the content cannot be read
   */
  public InputStream getContent(Database db) throws URIException {
    try {
      URI uri = DatabaseQuery.getURIById(db, this.uriid);
      if (uri == null) {
        this.status = URIFetcherStatus.NOT_FOUND;
        throw new URIException("No URI with ID " + this.uriid);
      }
      // Raw bytes need no group or edits; raw() sets the status itself.
      if (!this.psml) return raw(uri);
      Group group = this.groupName == null ? null : DatabaseQuery.getGroupByName(db, this.groupName);
      Map<String, XLink> edits = edits(db, uri, group);
      // The key is built after the edits are loaded because it holds their ids, so a new edit or
      // draft gives a new key rather than stale content.
      String key = cacheKey(uri, edits);
      // Only content that depends on no member, draft or publication is cached. A null key means
      // no cache is used at all.
      PersistentCache<String, byte[]> cache = key != null ? PersistentCache.getInstance(CACHE_SPEC) : null;
      byte[] bytes = cache != null ? cache.get(key) : null;
      if (bytes == null) {
        Document doc = resolve(db, uri, edits);
        Node selected = select(doc);
        // Only the whole document gets an XML declaration; a fragment is given without one. A
        // missing fragment gives zero bytes, and those are cached too.
        bytes = selected == null ? new byte[0] : PSMLContentUtils.toXML(selected, selected == doc).getBytes(StandardCharsets.UTF_8);
        if (cache != null) cache.put(key, bytes);
      }
      this.status = URIFetcherStatus.SUCCESS;
      return new ByteArrayInputStream(bytes);
    } catch (DatabaseException ex) {
      throw new URIException("Unable to load URI " + this.uriid + ": " + ex.getMessage(), ex);
    }
  }

  /** The bytes of the file of a document of this server. */
  private InputStream raw(URI uri) throws URIException {
    InternalURIFetcher fetcher = new InternalURIFetcher(uri, null);
    this.status = fetcher.getStatus();
    if (this.status != URIFetcherStatus.SUCCESS) throw new URIException(fetcher.getStatusMessage());
    try {
      return new FileInputStream(fetcher.getFile());
    } catch (IOException ex) {
      throw new URIException("Unable to read " + uri.getDecodedPath() + ": " + ex.getMessage(), ex);
    }
  }

  /** The latest edit (or draft of the member) of the group for each fragment with one. */
  private Map<String, XLink> edits(Database db, URI uri, Group group) throws DatabaseException {
    Map<String, XLink> edits = new LinkedHashMap<>();
    if (group == null) return edits;
    for (Locator loc : uri.getLocatorsCol()) {
      List<XLink> list = DatabaseQuery.getXLinksByURIGroupEditsFragment(db, uri, group, loc.getFragment(), false);
      // The list is taken as oldest first, so its last element is the group's latest edit of the
      // fragment.
      XLink edit = list.isEmpty() ? null : list.get(list.size() - 1);
      if (this.draftMember != null) {
        // The member's last draft replaces the edit, even when there is a later edit.
        Iterator<XLink> drafts = DatabaseQuery.getXLinksByDraftGroupLocatorMember(db, group.getId(), loc.getId(), this.draftMember, false);
        while (drafts.hasNext()) edit = drafts.next();
      }
      if (edit != null) edits.put(loc.getFragment(), edit);
    }
    return edits;
  }

  /** The key of the content in the cache, <code>null</code> if it depends on a member or publication. */
  private String cacheKey(URI uri, Map<String, XLink> edits) {
    if (this.transclude != null || this.draftMember != null || this.publication != null) return null;
    // For example, URI 42 with group "g", no URI date, an external file, the whole document, no
    // fragment info and edits 7 and 9 gives "42|g|0|0|null|false|7|9". A changed file date changes
    // the key.
    StringBuilder key = new StringBuilder().append(this.uriid).append('|').append(this.groupName).append('|')
        .append(uri.getLastModified() != null ? uri.getLastModified().getTime() : 0).append('|')
        .append(uri.getExternal() ? 0 : new File(URIRule.getRealPath(uri.getPath())).lastModified()).append('|')
        .append(this.fragment).append('|').append(this.fragmentInfo);
    // The edit ids follow the locator order, so the same edits always give the same key.
    edits.values().forEach(e -> key.append('|').append(e.getId()));
    return key.toString();
  }

  /** The document as PSML, with everything asked for resolved. */
  private Document resolve(Database db, URI uri, Map<String, XLink> edits) throws DatabaseException, URIException {
    Document doc;
    Date modified = uri.getLastModified();
    if (URIRule.isPSML(uri)) {
      InternalURIFetcher fetcher = new InternalURIFetcher(uri, null);
      if (fetcher.getStatus() != URIFetcherStatus.SUCCESS) {
        this.status = URIFetcherStatus.NOT_FOUND;
        throw new URIException(fetcher.getStatusMessage());
      }
      try {
        doc = PSMLContentUtils.parse(new FileInputStream(fetcher.getFile()));
      } catch (IOException ex) {
        throw new URIException("Unable to read " + uri.getDecodedPath() + ": " + ex.getMessage(), ex);
      }
      // For a PSML file, the file's date replaces the URI's date for fragments with no edit.
      modified = new Date(fetcher.getLastModified());
    } else {
      // Any other URI starts from an empty document, so it holds only its edits.
      doc = PSMLContentUtils.parse(new ByteArrayInputStream("<document level=\"metadata\"/>".getBytes(StandardCharsets.UTF_8)));
    }
    Element root = doc.getDocumentElement();
    // applyEdits removes the edits it uses, so it gets a copy. The full map is still needed for
    // the fragment info.
    applyEdits(doc, new HashMap<>(edits));
    // A documentinfo or fragmentinfo stored in the file is dropped, so only the generated ones
    // appear.
    for (Element old : children(root, "documentinfo", "fragmentinfo")) root.removeChild(old);
    Element info = documentInfo(doc, uri);
    root.insertBefore(info, root.getFirstChild());
    // Xrefs are resolved before transclusion: transclude() reads their "archived" attribute and
    // reuses the targets found.
    Map<Long, URI> targets = resolveXRefs(db, doc);
    // Each nested resolver is one level deeper, so transclusions inside transcluded documents stop
    // at depth 5.
    if (this.transclude != null && this.depth < MAX_DEPTH) transclude(db, doc, targets);
    if (this.publication != null) applyPublication(doc);
    // Built after the edits are applied, so it lists the fragments as given. It goes right after
    // documentinfo.
    if (this.fragmentInfo) root.insertBefore(fragmentInfo(doc, edits, modified), info.getNextSibling());
    return doc;
  }

  /** Replaces the fragments edited by their edit, and adds those not in the document. */
  private static void applyEdits(Document doc, Map<String, XLink> edits) throws URIException {
    Element root = doc.getDocumentElement();
    // Each matched edit is removed, so it is not added again below as a new fragment.
    for (Element el : fragments(root)) {
      XLink edit = edits.remove(el.getAttribute("id"));
      if (edit != null) replace(el, edit);
    }
    // An edit of "default" replaces the metadata. If there is none, it goes first in the document.
    XLink metadata = edits.remove("default");
    if (metadata != null) {
      List<Element> existing = children(root, "metadata");
      if (existing.isEmpty()) {
        Element placeholder = doc.createElement("metadata");
        root.insertBefore(placeholder, root.getFirstChild());
        replace(placeholder, metadata);
      } else {
        replace(existing.get(0), metadata);
      }
    }
    // Edits of fragments missing from the document go into the last section. A "fragments" section
    // is created only when there is no section, and later edits find it.
    for (Map.Entry<String, XLink> edit : edits.entrySet()) {
      List<Element> sections = children(root, "section");
      Element section = sections.isEmpty() ? null : sections.get(sections.size() - 1);
      if (section == null) {
        section = doc.createElement("section");
        section.setAttribute("id", "fragments");
        root.appendChild(section);
      }
      Element placeholder = doc.createElement("fragment");
      section.appendChild(placeholder);
      replace(placeholder, edit.getValue());
    }
  }

  /** Replaces an element by the content of an edit (nothing if the edit deleted it). */
  private static void replace(Element el, XLink edit) throws URIException {
    Node parent = el.getParentNode();
    // A deleted fragment is removed with nothing in its place.
    if (!"Documentation-Hidden".equals(edit.getContentRole())) {
      String data = null;
      for (Content c : edit.getContentsCol()) {
        // When several contents have data, the last one is used.
        if (c.getData() != null) data = c.getData();
      }
      if (data != null) {
        // The wrapper lets the content hold several top-level nodes. Children are inserted before
        // the element, in order.
        String xml = "<wrap>" + XMLUtils.removeXMLDeclaration(data) + "</wrap>";
        Element wrap = PSMLContentUtils.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        for (Node n = wrap.getFirstChild(); n != null; n = n.getNextSibling()) {
          parent.insertBefore(el.getOwnerDocument().importNode(n, true), el);
        }
      }
    }
    // The element is removed even when the edit has no data.
    parent.removeChild(el);
  }

  /** The documentinfo of a URI. */
  private Element documentInfo(Document doc, URI uri) {
    Element info = doc.createElement("documentinfo");
    Element u = (Element) info.appendChild(doc.createElement("uri"));
    u.setAttribute("id", uri.getId().toString());
    set(u, "docid", uri.getDocID());
    set(u, "title", uri.getUserTitle());
    set(u, "mediatype", uri.getType());
    set(u, "path", uri.getDecodedPath());
    set(u, "documenttype", URIRule.isPSML(uri) ? URIRule.getStyleConfig(uri) : null);
    if (uri.getExternal()) u.setAttribute("external", "true");
    if (URIRule.isArchived(uri)) u.setAttribute("archived", "true");
    u.appendChild(doc.createElement("displaytitle")).setTextContent(uri.getDisplayTitle());
    if (uri.getDescription() != null) u.appendChild(doc.createElement("description")).setTextContent(uri.getDescription());
    if (uri.getLabels() != null) u.appendChild(doc.createElement("labels")).setTextContent(uri.getLabels());
    if (this.publication != null) {
      Element p = (Element) info.appendChild(doc.createElement("publication"));
      set(p, "id", this.publication.getId());
      set(p, "title", this.publication.getTitle());
      set(p, "type", this.publication.getType());
      set(p, "rooturiid", this.publication.getRootURIId() != null ? this.publication.getRootURIId().toString() : null);
      p.setAttribute("position", Integer.toString(this.position));
    }
    return info;
  }

  /** Gives the xrefs with a uriid what their target gives; returns the targets found by id. */
  private static Map<Long, URI> resolveXRefs(Database db, Document doc) throws DatabaseException {
    Map<Long, URI> targets = new HashMap<>();
    for (String name : new String[] {"xref", "blockxref", "image"}) {
      for (Element xref : elements(doc, name)) {
        String uriid = xref.getAttribute("uriid");
        // Absent or non-numeric ids are skipped. At most 18 digits always fits in a long.
        if (!uriid.matches("\\d{1,18}")) continue;
        Long id = Long.valueOf(uriid);
        // Missing URIs are remembered as null too, so each id is queried only once.
        URI target = targets.containsKey(id) ? targets.get(id) : DatabaseQuery.getURIById(db, id);
        targets.put(id, target);
        if (target == null) {
          xref.setAttribute("unresolved", "true");
          continue;
        }
        // An external target gives its URI string; any other gives its decoded path.
        xref.setAttribute("href", target.getExternal() ? URIRule.getURIString(target) : target.getDecodedPath());
        set(xref, "mediatype", target.getType());
        set(xref, "urititle", target.getDisplayTitle());
        set(xref, "documenttype", URIRule.isPSML(target) ? URIRule.getStyleConfig(target) : null);
        if (URIRule.isArchived(target)) xref.setAttribute("archived", "true");
      }
    }
    return targets;
  }

  /** Puts in each transclusion (blockxref of type "transclude") the target the member may see. */
  private void transclude(Database db, Document doc, Map<Long, URI> targets) throws DatabaseException, URIException {
    for (Element xref : elements(doc, "blockxref")) {
      // Archived targets are marked by resolveXRefs, so they are never transcluded.
      if (!"transclude".equals(xref.getAttribute("type")) || "true".equals(xref.getAttribute("archived"))) continue;
      URI target = xref.getAttribute("uriid").matches("\\d{1,18}") ? targets.get(Long.valueOf(xref.getAttribute("uriid"))) : null;
      if (target == null || !URIRule.userHasAccess(target, this.transclude, db)) continue;
      Group group = URIRule.getGroupForURI(db, target.getId(), this.transclude);
      if (group == null) continue;
      // The nested document gets no drafts, publication or fragment info, and it is never cached.
      DocumentContentResolver nested = new DocumentContentResolver(target.getId(), group.getName());
      nested.transclude = this.transclude;
      nested.depth = this.depth + 1;
      Document content = nested.resolve(db, target, nested.edits(db, target, group));
      String frag = xref.getAttribute("frag");
      // No fragment, or "default", transcludes the whole document element, not its metadata.
      Element part = frag.isEmpty() || "default".equals(frag) ? content.getDocumentElement() : find(content, frag);
      if (part == null) continue;
      while (xref.getFirstChild() != null) xref.removeChild(xref.getFirstChild());
      xref.appendChild(doc.importNode(part, true));
    }
  }

  /** Fills the placeholders with the parameters and numbers the headings. */
  private void applyPublication(Document doc) {
    for (Element placeholder : elements(doc, "placeholder")) {
      String name = placeholder.getAttribute("name");
      // Placeholders with no parameter keep their text.
      if (this.parameters != null && this.parameters.containsKey(name)) placeholder.setTextContent(this.parameters.get(name));
    }
    if (!this.numbered) return;
    int[] counters = new int[6];
    for (Element heading : elements(doc, "heading")) {
      if (!"true".equals(heading.getAttribute("numbered"))) continue;
      // A level that is not 1 to 6 counts as 1.
      int level = heading.getAttribute("level").matches("[1-6]") ? Integer.parseInt(heading.getAttribute("level")) : 1;
      // At position 3, numbered headings of levels 1, 2, 2, 1 get 3.1, 3.1.1, 3.1.2, 3.2. Deeper
      // counters restart after each heading. A level 2 heading before any level 1 gets 3.0.1.
      counters[level - 1]++;
      StringBuilder prefix = new StringBuilder().append(this.position);
      for (int i = 0; i < 6; i++) {
        if (i >= level) counters[i] = 0;
        else prefix.append('.').append(counters[i]);
      }
      heading.setAttribute("prefix", prefix.toString());
    }
  }

  /** The fragmentinfo: a locator for the metadata and each fragment, with its last edit. */
  private static Element fragmentInfo(Document doc, Map<String, XLink> edits, Date modified) {
    Element info = doc.createElement("fragmentinfo");
    List<String> ids = new ArrayList<>();
    // A "default" locator is added only when there is a metadata element.
    if (!children(doc.getDocumentElement(), "metadata").isEmpty()) ids.add("default");
    for (Element el : fragments(doc.getDocumentElement())) ids.add(el.getAttribute("id"));
    for (String id : ids) {
      Element loc = (Element) info.appendChild(doc.createElement("locator"));
      loc.setAttribute("fragment", id);
      XLink edit = edits.get(id);
      // With no edit, the date is that of the file or URI. With an edit, it is the edit's modified
      // date, or failing that its creation date.
      Date date = edit == null ? modified : edit.getModifiedDate() != null ? edit.getModifiedDate() : edit.getDate();
      if (date != null) loc.setAttribute("modified", ISO8601.format(date.getTime(), ISO8601.DATETIME));
      if (edit == null) continue;
      loc.setAttribute("editid", edit.getId().toString());
      set(loc, "labels", edit.getLabels());
      if ("Documentation-Draft".equals(edit.getStatus())) loc.setAttribute("draft", "true");
    }
    return info;
  }

  /** The node to give: the document, a fragment, or none. */
  private Node select(Document doc) {
    if (this.fragment == null) return doc;
    Element root = doc.getDocumentElement();
    List<Element> metadata = children(root, "metadata");
    boolean isDefault = "default".equals(this.fragment);
    Element el = isDefault ? (metadata.isEmpty() ? null : metadata.get(0)) : find(doc, this.fragment);
    // "default" without metadata gives the whole document. Any other missing fragment gives null,
    // and so empty content.
    if (el == null) return isDefault ? doc : null;
    if (!this.fragmentInfo) return el;
    Element wrap = doc.createElement("document-fragment");
    wrap.setAttribute("uriid", this.uriid.toString());
    wrap.setAttribute("fragment", this.fragment);
    for (Element info : children(root, "fragmentinfo")) {
      for (Element loc : children(info, "locator")) {
        // appendChild moves the locator out of the fragmentinfo; the list is a snapshot, so the
        // loop is unaffected.
        if (this.fragment.equals(loc.getAttribute("fragment"))) wrap.appendChild(loc);
      }
    }
    wrap.appendChild(el);
    return wrap;
  }

  /** The fragment with an ID, <code>null</code> if none. */
  private static Element find(Document doc, String id) {
    for (Element el : fragments(doc.getDocumentElement())) {
      if (id.equals(el.getAttribute("id"))) return el;
    }
    return null;
  }

  /** The fragment elements under an element, in document order, not in fragments. */
  private static List<Element> fragments(Element parent) {
    List<Element> found = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // The search does not look inside fragments, so only outermost fragments are found.
      if (!(n instanceof Element el)) continue;
      if (PSMLContentUtils.isFragmentElement(PSMLContentUtils.name(el))) found.add(el);
      else found.addAll(fragments(el));
    }
    return found;
  }

  /** The child elements with those names. */
  private static List<Element> children(Element parent, String... names) {
    List<Element> found = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Names are compared with name(), which covers elements made with and without a namespace.
      if (n instanceof Element el && List.of(names).contains(PSMLContentUtils.name(el))) found.add(el);
    }
    return found;
  }

  /** The elements with a local name, in document order. */
  private static List<Element> elements(Document doc, String name) {
    List<Element> found = new ArrayList<>();
    // The wildcard matches only elements with a local name. Elements made with createElement have
    // none, so they are added from the second list.
    NodeList list = doc.getElementsByTagNameNS("*", name);
    for (int i = 0; i < list.getLength(); i++) found.add((Element) list.item(i));
    list = doc.getElementsByTagName(name);
    for (int i = 0; i < list.getLength(); i++) {
      if (list.item(i).getLocalName() == null) found.add((Element) list.item(i));
    }
    return found;
  }

  private static void set(Element el, String name, String value) {
    if (value != null) el.setAttribute(name, value);
  }

}
