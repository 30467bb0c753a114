package com.obvavik.base.publication;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.psml.toc.XRefLoopException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes and caches the tables of contents of the publications, and the configurations of the
 * publication types.
 *
 * <p>The tree of a publication is its root document and, under each document, the documents that
 * its xrefs include (in the publication's default group), for the xref types the publication type's
 * configuration follows. The type of an xref is the type of its xlink; its target is the URI of the
 * locator at its end that is not the source ("xref-source...").
 *
 * <p>The configuration of a type is the file <code>/publication/[type]/publication-config.xml</code>
 * of the group's template (found as {@link TemplateFiles#findFile(String)} does).
 */
public final class PublicationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(PublicationManager.class);

  /** The role prefix of the source end of an xref. */
  private static final String XREF_SOURCE = "xref-source";

  /** The fragment of the locator of a whole document. */
  private static final String DEFAULT_FRAGMENT = "default";

  /**
   * Volatile so that singleton() reads it without a lock and still sees the manager that init()
   * set.
   */
  private static volatile PublicationManager singleton;

  /** The cached TOCs, by publication xlink id, then '|' and the release for a release. */
  private final Map<String, NumberedTOC> tocs = new ConcurrentHashMap<>();

  /** The configurations read, by template name, '|' and type. */
  private final Map<String, PublicationConfig> configs = new ConcurrentHashMap<>();

  /** The locks on the cached TOC of each publication, by xlink id. */
  private final Map<Long, ReentrantLock> locks = new ConcurrentHashMap<>();

  private PublicationManager() {
  }

  /**
   * Sets up the manager, with empty caches.
   */
  public static synchronized void init() {
    // Every call replaces the manager, dropping the cached TOCs, the configurations and the locks.
    singleton = new PublicationManager();
  }

  /**
   * @return The manager, set up on first use.
   */
  public static PublicationManager singleton() {
    if (singleton == null) init();
    return singleton;
  }

  // Configurations -----------------------------------------------------------------------------

  /**
   * @param group The group of the publication, <code>null</code> for the default template.
   * @param type  The publication type.
   * @return The configuration of the type in the group's template, the default one if there is no file
   *         or it cannot be read.
   */
  public PublicationConfig getPublicationConfig(Group group, String type) {
    String template = templateName(group);
    // The key is "[template]|[type]", e.g. "main|book". The default returned for a missing or
    // unreadable file is cached too, so the file is not read again until reloadPublicationConfig.
    return this.configs.computeIfAbsent(template+'|'+type, _ -> load(template, type));
  }

  /**
   * Drops the configuration of a publication type read for the project and its groups, so that the
   * next use reads its file again.
   *
   * @param project The project.
   * @param type    The publication type.
   */
  public void reloadPublicationConfig(Group project, String type) {
    String template = templateName(project);
    // Also drops the keys of templates named after the project's template with '-' and more, e.g.
    // "main-team|book" for "main".
    this.configs.keySet().removeIf(k -> k.equals(template+'|'+type) || k.startsWith(template+'-') && k.endsWith('|'+type));
  }

  private static String templateName(Group group) {
    if (group == null) return Template.DEFAULT.name();
    String template = GroupRule.getTemplate(group);
    // Without a template rule, the group's own name is used as the template name.
    return template != null ? template : group.getName();
  }

  private static PublicationConfig load(String template, String type) {
    String webapp = Settings.getContextPath();
    // Without a context path no template file can be found. The type must match the name pattern
    // before it is put into a file path, so a type holding '/' or '.' never reaches it.
    if (webapp == null || !Publications.isValidPublicationType(type)) return PublicationConfig.DEFAULT;
    File file = TemplateFiles.findFile(new Template(template), new File(webapp), "/publication/"+type+"/publication-config.xml");
    if (file == null) return PublicationConfig.DEFAULT;
    try {
      return PublicationConfig.load(file);
    } catch (IOException ex) {
      // Only an IOException falls back to the default; any other exception is passed on.
      LOGGER.warn("Using the default publication config for {}: {}", type, ex.getMessage());
      return PublicationConfig.DEFAULT;
    }
  }

  // Trees --------------------------------------------------------------------------------------

  /**
   * Makes the tree of a publication and adds the publication to the locator of each of its
   * documents (their "default" locator, made if missing), to save when the transaction commits.
   *
   * @param db     The database, in a transaction.
   * @param pub    The publication.
   * @param group  The group whose xrefs make the tree (no xref is followed without one).
   * @param config The configuration of the publication type.
   * @param xrefs  The xrefs already read, by URI id; the xrefs read are added.
   * @return The tree, <code>null</code> if the root document no longer exists.
   *
   * @throws DatabaseException If the database cannot be read or a locator made.
   * @throws XRefLoopException If a document includes one of the documents it is included in.
   */
  public PublicationTree createPublicationTree(Database db, Publication pub, Group group, PublicationConfig config,
      Map<String, Collection<XLink>> xrefs) throws DatabaseException {
    // The xlink is null if it is not found; the tree is then made without adding the publication
    // to any locator.
    return tree(db, pub, group, config, xrefs, DatabaseQuery.getXLinkById(db, pub.getXLinkId()));
  }

  private static PublicationTree tree(Database db, Publication pub, Group group, PublicationConfig config,
      Map<String, Collection<XLink>> xrefs, XLink link) throws DatabaseException {
    URI root = DatabaseQuery.getURIById(db, pub.getRootURIId());
    if (root == null) return null;
    PublicationTree.Node node = new PublicationTree.Node(root.getId(), root.getDisplayTitle());
    include(db, root, node, group, config, xrefs, link);
    return new PublicationTree(node);
  }

  /** Adds under the node the documents the URI includes, recursively. */
  private static void include(Database db, URI uri, PublicationTree.Node node, Group group, PublicationConfig config,
      Map<String, Collection<XLink>> xrefs, XLink link) throws DatabaseException {
    // Done before the group test, so without a group only the root's locator gets the publication.
    if (link != null) locator(db, uri).addPublications(link);
    if (group == null) return;
    String key = uri.getId().toString();
    Collection<XLink> out = xrefs.get(key);
    // The map is shared through the recursion, keyed by the URI id as a string, so the xrefs of a
    // document included twice are read once.
    if (out == null) {
      out = DatabaseQuery.getXRefsForwardURIGroupFragment(db, uri, group, null);
      xrefs.put(key, out);
    }
    for (XLink xref : out) {
      // The target is looked up only for the xref types the configuration follows.
      URI target = config.follows(xref.getType()) ? target(xref) : null;
      // An archived target is left out with everything it would include.
      if (target != null && !target.isArchived()) {
        include(db, target, node.add(target.getId(), target.getDisplayTitle()), group, config, xrefs, link);
      }
    }
  }

  private static URI target(XLink xref) {
    for (LocatorForXLink lfx : xref.getLocatorsForXLinkCol()) {
      String role = lfx.getRole();
      // The first end with a role not starting with "xref-source" wins; ends with no role or no
      // locator are skipped.
      if (role != null && !role.startsWith(XREF_SOURCE) && lfx.getLocator() != null) return lfx.getLocator().getURI();
    }
    return null;
  }

  private static Locator locator(Database db, URI uri) throws CreateFailedException {
    for (Locator loc : uri.getLocatorsCol()) {
      // The existing "default" locator is reused, so a document never gets a second one from here.
      if (DEFAULT_FRAGMENT.equals(loc.getFragment())) return loc;
    }
    Locator loc = Locator.create(db);
    loc.setFragment(DEFAULT_FRAGMENT);
    uri.addLocators(loc);
    return loc;
  }

  // Tables of contents -------------------------------------------------------------------------

  /**
   * @param db     The database.
   * @param pub    The publication.
   * @param create Whether to make the TOC (from the current content) when it is not cached.
   * @return The TOC, <code>null</code> if not cached and not to be made, or if the root document no
   *         longer exists.
   *
   * @throws DatabaseException If the database cannot be read.
   * @throws XRefLoopException If a document includes one of the documents it is included in.
   */
  public NumberedTOC getNumberedTOC(Database db, Publication pub, boolean create) throws DatabaseException {
    NumberedTOC toc = this.tocs.get(key(pub, null));
    // Cached or not to be made: answered without the lock, so create=false never waits or builds.
    if (toc != null || !create) return toc;
    lockPublicationCache(pub);
    try {
      // Read again under the lock: another thread may have built and cached it while this one
      // waited.
      toc = this.tocs.get(key(pub, null));
      if (toc == null) {
        Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
        // No xlink is given, so building a TOC here never adds the publication to locators.
        PublicationTree tree = tree(db, pub, group, getPublicationConfig(group, pub.getType()), new HashMap<>(), null);
        // Nothing is cached when the root is gone, so the next call tries again; the finally block
        // still unlocks.
        if (tree == null) return null;
        toc = new NumberedTOC(tree, new FragmentNumbering(), pub.getDefaultGroupId(), pub.getType(), true, new Date(), false);
        putCachedTOC(pub, toc);
      }
      return toc;
    } finally {
      unlockPublicationCache(pub);
    }
  }

  /**
   * Remakes the TOC of a publication from the current content: its locators are replaced by those
   * of the documents now in its tree, its title and modified date are those of its root document.
   *
   * @param db  The database, in a transaction.
   * @param pub The publication.
   *
   * @throws DatabaseException If the database cannot be read or written.
   * @throws XRefLoopException If a document includes one of the documents it is included in.
   */
  void refresh(Database db, Publication pub) throws DatabaseException {
    lockPublicationCache(pub);
    try {
      // Cleared first, so no old TOC is left cached even when the xlink or the root is missing.
      clearCachedTOC(pub);
      XLink xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
      URI root = DatabaseQuery.getURIById(db, pub.getRootURIId());
      if (xlink == null || root == null) return;
      // The old links are removed before the tree adds the current ones, so documents no longer in
      // the tree lose the publication.
      for (Locator locator : DatabaseQuery.getLocatorsForPublication(db, xlink)) {
        locator.removePublications(xlink);
      }
      pub.setTitle(root.getDisplayTitle());
      // A new Date copy, so the publication does not share the root's Date object.
      pub.setRootModified(root.getLastModified() == null ? null : new Date(root.getLastModified().getTime()));
      Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      PublicationTree tree = createPublicationTree(db, pub, group, getPublicationConfig(group, pub.getType()), new HashMap<>());
      putCachedTOC(pub, new NumberedTOC(tree, new FragmentNumbering(), pub.getDefaultGroupId(), pub.getType(), true, new Date(), false));
    } finally {
      unlockPublicationCache(pub);
    }
  }

  /**
   * @param pub The publication.
   * @param toc Its TOC of the current content, to cache.
   */
  public void putCachedTOC(Publication pub, NumberedTOC toc) {
    this.tocs.put(key(pub, null), toc);
  }

  /**
   * @param pub The publication whose cached TOC of the current content is dropped.
   */
  public void clearCachedTOC(Publication pub) {
    this.tocs.remove(key(pub, null));
  }

  /**
   * @param pub     The publication.
   * @param version The release (its title) whose cached TOC is dropped.
   */
  public void clearCachedTOCVersion(Publication pub, String version) {
    this.tocs.remove(key(pub, version));
  }

  /**
   * Drops the cached TOCs that hold a document.
   *
   * @param uriid The id of the document.
   */
  void clearCachedTOCs(long uriid) {
    // Drops both the TOC of the current content and those of releases holding the document.
    this.tocs.values().removeIf(toc -> toc.getPublicationTree().containsTree(uriid));
  }

  private static String key(Publication pub, String version) {
    // For xlink id 42: "42" for the current content, "42|v2" for the release "v2".
    return version == null ? String.valueOf(pub.getXLinkId()) : pub.getXLinkId()+"|"+version;
  }

  /**
   * Waits for, then holds, the lock on the cached TOC of the publication (to release with
   * {@link #unlockPublicationCache(Publication)}).
   *
   * @param pub The publication.
   */
  public void lockPublicationCache(Publication pub) {
    // One lock per publication, made on first use and kept in the map. It is reentrant, so a
    // thread holding it may take it again; each lock needs its own unlock.
    this.locks.computeIfAbsent(pub.getXLinkId(), _ -> new ReentrantLock()).lock();
  }

  /**
   * @param pub The publication whose cache lock the current thread holds.
   */
  public void unlockPublicationCache(Publication pub) {
    ReentrantLock lock = this.locks.get(pub.getXLinkId());
    // Unlocks only when this thread holds the lock, so a call without a matching lock does nothing
    // rather than throw.
    if (lock != null && lock.isHeldByCurrentThread()) lock.unlock();
  }

}
