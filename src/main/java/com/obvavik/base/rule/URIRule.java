package com.obvavik.base.rule;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.base.FoundationException;
import com.obvavik.base.util.FragmentIDsLoader;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;

/**
 * Rules of URIs: documents and folders of this server (files under the web application, in the
 * group folders), and external URLs.
 *
 * <p>The history of a URI is a list of xlinks of type {@value #HISTORY} on its "default" locator,
 * one an event, with the content role "File " and the event ("File Creation", "File Upload",
 * "File Modification"). The oldest of them also holds the properties of the URI, each a content
 * of type "property/[name]" with its values on separate lines.
 */
public final class URIRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(URIRule.class);

  /** The media type of PSML documents. */
  static final String PSML_MEDIATYPE = "application/vnd.obvavik.psml+xml";

  /** The media type of folders. */
  private static final String FOLDER = "folder";

  /** The type of the xlinks of the history of URIs. */
  static final String HISTORY = "uri-history";

  /** The content type prefix of the properties of URIs. */
  private static final String PROPERTY = "property/";

  /** A document ID: letters, digits, '_', '-' and '.'. */
  private static final Pattern DOCUMENT_ID = Pattern.compile("[a-zA-Z0-9_\\-.]{1,250}");

  /** A document (or URL) type: letters, digits, '_' and '-'. */
  private static final Pattern DOCUMENT_TYPE = Pattern.compile("[a-zA-Z0-9_\\-]{1,100}");

  private URIRule() {
  }

  // Kinds of URIs ------------------------------------------------------------------------------

  /**
   * @param uri A URI, may be <code>null</code>
   * @return Whether it is a PSML document of this server
   */
  public static boolean isPSML(URI uri) {
    // An untyped internal URI still counts when its path matches a PSML source path.
    return uri != null && !uri.getExternal()
        && (PSML_MEDIATYPE.equals(uri.getType()) || (uri.getType() == null && URIs.matchesPSSourcePath(uri.getPath())));
  }

  /**
   * @param uri A URI
   * @return Whether it is a folder, or an external URL marked as one
   */
  public static boolean isFolder(URI uri) {
    // The folder type applies to documents of this server; the flag applies to external URLs
    // marked as folders.
    return FOLDER.equals(uri.getType()) || uri.isFolder();
  }

  /**
   * @param uri A URI
   * @return Whether it is archived: an external URL marked so, or a document in an archive folder;
   *         <code>false</code> for <code>null</code>
   */
  public static boolean isArchived(URI uri) {
    // The slashes on both sides keep names like "/archived/" or "/old-archive/" from matching.
    return uri != null && (uri.isArchived() || (!uri.getExternal() && uri.getPath() != null && uri.getPath().contains("/archive/")));
  }

  /**
   * @param url A URL
   * @param db  The database
   * @return Whether it is on another site than this server: its host is unknown or external
   * @throws IllegalStateException If the database cannot be queried (permission checks call it)
   */
  public static boolean isExternal(URL url, Database db) {
    // A checked query failure is rethrown unchecked, because permission checks cannot throw it.
    try {
      Host host = HostRule.resolveHost(db, url.getHost());
      // A host the database does not know counts as external.
      return host == null || host.isExternal();
    } catch (QueryFailedException ex) {
      throw new IllegalStateException("Cannot look up the host of "+url, ex);
    }
  }

  /**
   * @param docid A document ID
   * @return Whether it is valid: 1 to 250 letters, digits, '_', '-' or '.'
   */
  public static boolean isValidDocumentID(String docid) {
    return docid != null && DOCUMENT_ID.matcher(docid).matches();
  }

  /**
   * @param type A document type (or URL type)
   * @return Whether it is valid: 1 to 100 letters, digits, '_' or '-'
   */
  public static boolean isValidDocumentType(String type) {
    return type != null && DOCUMENT_TYPE.matcher(type).matches();
  }

  /**
   * The style configuration of a URI, from its behavior "[kind]-[type]-": the document type of a
   * PSML document ("psml-default-" gives "default"), the URL type of an external URL.
   *
   * @param uri A URI, may be <code>null</code>
   * @return The type, <code>null</code> if there is no URI or it has no behavior of that form
   */
  public static String getStyleConfig(URI uri) {
    String behavior = uri == null ? null : uri.getBehavior();
    if (behavior == null) return null;
    int start = behavior.indexOf('-');
    int end = behavior.lastIndexOf('-');
    // "psml-default-" gives "default". "psml-" (one dash) and "a--" (nothing between the dashes)
    // both give null.
    return start >= 0 && end > start + 1 ? behavior.substring(start + 1, end) : null;
  }

  // Names and paths ----------------------------------------------------------------------------

  /**
   * @param uri A URI
   * @return Its file name (decoded) split into the name and the extension with its dot ("" if none)
   */
  public static String[] getFilename(URI uri) {
    String path = uri.getDecodedPath();
    while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
    return getFilename(getFilenameAsString(path));
  }

  /**
   * @param filename A file name
   * @return The name and the extension with its dot ("" if none): "a.b.psml" gives "a.b", ".psml"
   */
  public static String[] getFilename(String filename) {
    int dot = filename.lastIndexOf('.');
    // dot > 0, so ".htaccess" is all name with no extension. "a." gives "a" and ".".
    return dot > 0 ? new String[] {filename.substring(0, dot), filename.substring(dot)} : new String[] {filename, ""};
  }

  /**
   * @param path A path
   * @return Its last part, the file name
   */
  public static String getFilenameAsString(String path) {
    // A path without '/' is returned whole.
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * @param filename A file name
   * @return Its extension without the dot, "" if none
   */
  public static String getExtension(String filename) {
    // Also accepts a path, since only its last part is used.
    return getFilename(getFilenameAsString(filename))[1].replaceFirst("^\\.", "");
  }

  /**
   * @param uri A URI
   * @return The extension of its file name in lower case, without the dot, "" if none
   */
  public static String getFileExtension(URI uri) {
    return getFilename(uri)[1].replaceFirst("^\\.", "").toLowerCase();
  }

  /**
   * @param path The path of a document of this server, URL-encoded or not
   * @return The path of its file
   */
  public static String getRealPath(String path) {
    return getRealPath(Settings.getContextPath(), path);
  }

  /**
   * @param base The folder of the web application
   * @param path The path of a document of this server, URL-encoded or not
   * @return The path of its file in the web application
   */
  public static String getRealPath(String base, String path) {
    String decoded = path;
    try {
      // '+' is protected first so that "a+b.psml" keeps its plus rather than becoming a space.
      decoded = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      // Not encoded: a '%' in a file name
    }
    // '/' becomes the platform separator before joining to the base folder.
    return new File(base, decoded.replace('/', File.separatorChar)).getPath();
  }

  /**
   * Deletes a folder and all it holds.
   *
   * @param dir The folder
   * @throws DatabaseException If a file cannot be deleted
   */
  public static void deleteDir(File dir) throws DatabaseException {
    try (Stream<Path> files = java.nio.file.Files.walk(dir.toPath())) {
      // Reverse order puts files before their folders. The first failure stops the walk and
      // throws, leaving the rest in place.
      for (Path p : files.sorted(Comparator.reverseOrder()).toList()) java.nio.file.Files.delete(p);
    } catch (IOException ex) {
      throw new DatabaseException("Unable to delete " + dir.getName() + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * @param uri A URI
   * @return Its address, such as "https://example.org/docs/a.html"
   */
  public static String getURIString(URI uri) {
    return URIs.getURIString(uri);
  }

  /**
   * @param uri A URI
   * @return The address of its host, such as "https://example.org" (default ports left out)
   */
  public static String getHostURL(URI uri) {
    // A null port is passed as -1, meaning none given.
    return URLs.asString(uri.getScheme(), uri.getHost().getName(), uri.getPort() == null ? -1 : uri.getPort(), "");
  }

  /**
   * @param url A URL, its path not encoded
   * @param db  The database
   * @return The URL with its path encoded and normalized, and its host named by its main name rather
   *         than an alias
   * @throws MalformedURLException If it is not a valid URL
   * @throws DatabaseException     If the database cannot be queried
   */
  public static URL computeURL(String url, Database db) throws MalformedURLException, DatabaseException {
    URL u = RuleUtils.urlEncodeNormalize(url);
    String host = HostRule.resolveAlias(db, u.getHost());
    try {
      // Only the host is replaced by its main name. The port is kept only when the URL gives one,
      // and getFile keeps the path and query.
      return java.net.URI.create(u.getProtocol() + "://" + host + (u.getPort() >= 0 ? ":" + u.getPort() : "") + u.getFile()).toURL();
    } catch (IllegalArgumentException ex) {
      // Invalid characters found by URI.create are reported as a malformed URL.
      throw new MalformedURLException(ex.getMessage());
    }
  }

  // Finding URIs -------------------------------------------------------------------------------

  /**
   * @param db  The database
   * @param url A URL, its path encoded
   * @return The URI with that address (its host may be named by an alias), <code>null</code> if none
   * @throws QueryFailedException If the database cannot be queried
   */
  public static URI getURIByURL(Database db, URL url) throws QueryFailedException {
    String scheme = url.getProtocol();
    int port = url.getPort() == -1 ? Rules.getDefaultPort(scheme) : url.getPort();
    // An empty path is stored as "/".
    String path = url.getFile() == null || url.getFile().isEmpty() ? "/" : url.getFile();
    return DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, HostRule.resolveAlias(db, url.getHost()), port, path);
  }

  /**
   * @param xl An xlink
   * @return The URI its thread is on, <code>null</code> if none
   */
  public static URI getURIByXLink(XLink xl) {
    Locator loc = LocatorRule.getLocatorByXLink(xl);
    return loc == null ? null : loc.getURI();
  }

  /**
   * @param db  The database
   * @param loc A locator, may be <code>null</code>
   * @return The URI the locator is a fragment of
   */
  public static URI getURIByLocator(Database db, Locator loc) {
    return loc == null ? null : loc.getURI();
  }

  // Groups of URIs -----------------------------------------------------------------------------

  /**
   * The default group of a URI: the group whose default group folder holds it, the deepest one if
   * several do.
   *
   * @param uri A URI
   * @return The group, <code>null</code> if none
   */
  public static Group getDefaultGroupForURI(URI uri) {
    Group found = null;
    int length = -1;
    for (GroupURI guri : uri.getGroupURIsCol()) {
      for (Group group : guri.getGroupsCol()) {
        // Only the default folders of groups count. The longest path is the deepest folder; on
        // equal lengths the first found stays.
        if (guri.getPath().equals(GroupURIRule.defaultPath(group)) && guri.getPath().length() > length) {
          found = group;
          length = guri.getPath().length();
        }
      }
    }
    return found;
  }

  /**
   * @param db    The database
   * @param uriId The id of a URI
   * @return Its default group, <code>null</code> if none
   * @throws QueryFailedException If the database cannot be queried
   */
  public static Group getDefaultGroupForURI(Database db, Long uriId) throws QueryFailedException {
    URI uri = DatabaseQuery.getURIById(db, uriId);
    return uri == null ? null : getDefaultGroupForURI(uri);
  }

  /**
   * @param db    The database
   * @param uriId The id of a URI
   * @return A group of the URI: its default group if any, otherwise the first group whose folders hold it
   * @throws QueryFailedException If the database cannot be queried
   */
  public static Group getGroupForURI(Database db, Long uriId) throws QueryFailedException {
    Group group = getDefaultGroupForURI(db, uriId);
    if (group != null) return group;
    List<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uriId);
    // When there is no default group, the first group the query returns is used.
    return groups.isEmpty() ? null : groups.get(0);
  }

  /**
   * @param db      The database
   * @param uriId   The id of a URI
   * @param details What the member is in each group
   * @return The first group whose folders hold the URI and that the member can see, <code>null</code> if none
   * @throws DatabaseException If the database cannot be queried
   */
  public static Group getGroupForURI(Database db, Long uriId, UserDetails details) throws DatabaseException {
    for (Group group : DatabaseQuery.getGroupsByURIIdCol(db, uriId)) {
      if (GroupRule.userHasAccess(group, details)) return group;
    }
    return null;
  }

  /**
   * @param db        The database
   * @param uriId     The id of a URI
   * @param groupName The name of a group
   * @return Whether the folders of that group hold the URI
   * @throws QueryFailedException If the database cannot be queried
   */
  public static boolean belongsToGroup(Database db, Long uriId, String groupName) throws QueryFailedException {
    for (Group group : DatabaseQuery.getGroupsByURIIdCol(db, uriId)) {
      if (group.getName().equals(groupName)) return true;
    }
    return false;
  }

  /**
   * @param uri     A URI
   * @param details What the member is in each group, <code>null</code> if not logged in
   * @param db      The database
   * @return Whether the member may see the URI: an external URL if logged in, a document through
   *         a group holding it that the member can see
   * @throws DatabaseException If the database cannot be queried
   */
  public static boolean userHasAccess(URI uri, UserDetails details, Database db) throws DatabaseException {
    if (details == null) return false;
    // Administrators see every URI, and any logged-in member sees external URLs without a group
    // check.
    if (uri.getExternal() || details.isAdministrator()) return true;
    return getGroupForURI(db, uri.getId(), details) != null;
  }

  // Creating URIs ------------------------------------------------------------------------------

  /**
   * @param db     The database
   * @param tr     The transaction the URI is created in (committed by the caller), may be <code>null</code>
   * @param scheme The scheme
   * @param host   The host name
   * @param port   The port
   * @param path   The path, URL-encoded
   * @param type   The media type, or "folder"
   * @return The new URI, <code>null</code> if the host is unknown or no group folder holds the path
   * @throws DatabaseException If it cannot be stored
   */
  public static URI createURIForSchemeHostPortPathType(Database db, Transaction tr, String scheme, String host,
      Integer port, String path, String type) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, tr, scheme, host, port, path, null, null, null, type, false);
  }

  /**
   * Stores a new URI, created and modified now. A document or folder of this server must be in a
   * group folder (or be one); an external URL need not.
   *
   * @param db          The database
   * @param tr          The transaction the URI is created in (committed by the caller), may be <code>null</code>
   * @param scheme      The scheme
   * @param host        The host name
   * @param port        The port
   * @param path        The path, URL-encoded
   * @param behavior    The behavior, such as "psml-default-", may be <code>null</code>
   * @param description The description, may be <code>null</code>
   * @param usertitle   The title given by a user, may be <code>null</code>
   * @param type        The media type, or "folder", may be <code>null</code>
   * @param createHost  Whether to store the host (as an external site) if the database does not know it
   * @return The new URI, <code>null</code> if the host is unknown or no group folder holds the path
   * @throws DatabaseException If it cannot be stored
   */
  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleType(Database db, Transaction tr, String scheme,
      String host, Integer port, String path, String behavior, String description, String usertitle, String type,
      boolean createHost) throws DatabaseException {
    Host h = HostRule.resolveHost(db, host);
    if (h == null) {
      // Unknown hosts are stored only when asked. Otherwise the URI is not made.
      if (!createHost) return null;
      h = HostRule.createHost(db, host, true);
    }
    // External hosts skip the group folder check; internal paths outside every group folder give
    // null.
    if (!h.isExternal() && !inGroupFolder(db, scheme, h.getName(), port, path)) return null;
    URI uri = new URI();
    uri.setScheme(scheme);
    uri.setHost(h);
    uri.setPort(port);
    uri.setPath(path);
    uri.setBehavior(behavior);
    uri.setDescription(description);
    uri.setUserTitle(usertitle);
    uri.setType(type);
    uri.setExternal(h.isExternal());
    // One date, so creation and last modification start equal.
    Date now = new Date();
    uri.setDateCreated(now);
    uri.setLastModified(now);
    return uri.insert(db);
  }

  /**
   * Stores a new URI for a URL, as {@link #createURIForSchemeHostPortPathBehaviorDescUserTitleType}.
   *
   * @param db          The database
   * @param tr          The transaction the URI is created in (committed by the caller), may be <code>null</code>
   * @param url         The URL, its path encoded
   * @param docid       The document ID, may be <code>null</code>
   * @param behavior    The behavior, may be <code>null</code>
   * @param description The description, may be <code>null</code>
   * @param usertitle   The title given by a user, may be <code>null</code>
   * @param type        The media type, may be <code>null</code>
   * @param createHost  Whether to store the host (as an external site) if the database does not know it
   * @return The new URI, <code>null</code> if it cannot be made
   * @throws DatabaseException If it cannot be stored
   */
  public static URI createURIForURLDocidBehaviorDescUserTitleType(Database db, Transaction tr, URL url, String docid,
      String behavior, String description, String usertitle, String type, boolean createHost) throws DatabaseException {
    String scheme = url.getProtocol();
    int port = url.getPort() == -1 ? Rules.getDefaultPort(scheme) : url.getPort();
    String path = url.getFile() == null || url.getFile().isEmpty() ? "/" : url.getFile();
    URI uri = createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, tr, scheme, url.getHost(), port, path,
        behavior, description, usertitle, type, createHost);
    if (uri != null) uri.setDocID(docid);
    return uri;
  }

  /**
   * The URI of the general discussion of a group, which comments about no document are on: the
   * folder of its default group folder, created (with its directory) if missing.
   *
   * @param db    The database
   * @param tr    The transaction it is created in (committed by the caller), may be <code>null</code>
   * @param group The group
   * @return The URI, <code>null</code> if the group has no default group folder
   * @throws DatabaseException If it cannot be found or stored
   */
  public static URI getURIForGeneralDiscussion(Database db, Transaction tr, Group group) throws DatabaseException {
    GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
    if (guri == null) return null;
    return folderURI(db, guri, GroupURIs.truncatePath(guri.getPath()), null);
  }

  /**
   * The folder URI of a path on the scheme, host and port of a group folder, created with its
   * directory if missing.
   *
   * @param author Who creates it, recorded in its history if it is new; <code>null</code> for no history
   * @return The URI, <code>null</code> if it cannot be made
   */
  public static URI folderURI(Database db, GroupURI guri, String path, Member author) throws DatabaseException {
    String host = guri.getHost().getName();
    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), host, guri.getPort(), path);
    if (uri != null) return uri;
    // Created outside any transaction, since this method is given none.
    uri = createURIForSchemeHostPortPathType(db, null, guri.getScheme(), host, guri.getPort(), path, FOLDER);
    if (uri == null) return null;
    File dir = new File(getRealPath(path));
    // The directory is made after the URI is stored. If it cannot be made, the error is thrown
    // with the URI already stored.
    if (!dir.isDirectory() && !dir.mkdirs()) throw new DatabaseException("Unable to create the folder " + path);
    // A URI that already existed gets no history entry; only a new one with an author does.
    if (author != null) addURIHistoryXLink(uri, author, uri.getDateCreated(), "creation", null, db);
    return uri;
  }

  /** Whether a group folder on the scheme, host and port is the path or holds it. */
  private static boolean inGroupFolder(Database db, String scheme, String host, Integer port, String path)
      throws QueryFailedException {
    return !DatabaseQuery.getGroupURIsBySchemeHostPortSuperSubpathCol(db, scheme, host, port, path, true, false).isEmpty()
        || DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme, host, port, path + "/*") != null;
  }

  // Fragments ----------------------------------------------------------------------------------

  /**
   * @param uri      A URI
   * @param group    The group editing it
   * @param fragment A fragment ID
   * @param db       The database
   * @return Whether the URI has the fragment: in the file of a PSML document, or made by the edits
   *         of the group (the only fragment of other documents is "default")
   * @throws DatabaseException If the database cannot be queried
   */
  public static boolean hasFragment(URI uri, Group group, String fragment, Database db) throws DatabaseException {
    // A null fragment gives false before any file is read.
    return fragment != null && fragmentIDs(uri, group, false).contains(fragment);
  }

  /**
   * @param uri      A URI
   * @param group    The group editing it
   * @param fragment A fragment ID
   * @param db       The database
   * @return Whether the URI has no such fragment but one with the same ID in another case
   * @throws DatabaseException If the database cannot be queried
   */
  public static boolean isInvalidFragment(URI uri, Group group, String fragment, Database db) throws DatabaseException {
    // All locators count here, so "Intro" is invalid when only "intro" exists. A null fragment
    // gives false.
    Set<String> ids = fragmentIDs(uri, group, true);
    return fragment != null && !ids.contains(fragment) && ids.stream().anyMatch(fragment::equalsIgnoreCase);
  }

  /**
   * The fragment IDs of a URI: those of its file for a PSML document ("default" for others), and
   * those of its locators with edits of the group (with any locator if <code>allLocators</code>).
   */
  private static Set<String> fragmentIDs(URI uri, Group group, boolean allLocators) {
    Set<String> ids = new HashSet<>();
    for (Locator loc : uri.getLocatorsCol()) {
      if (allLocators || hasEdit(loc, group)) ids.add(loc.getFragment());
    }
    // Documents other than PSML are not read. They have "default" plus the fragments of their
    // locators.
    if (!isPSML(uri)) {
      ids.add("default");
      return ids;
    }
    // The fetcher is always closed. Read or parse failures are logged, and the IDs found so far
    // are kept.
    try (URIFetcher fetcher = new InternalURIFetcher(uri, null)) {
      if (fetcher.getStatus() == URIFetcherStatus.SUCCESS) {
        FragmentIDsLoader loader = new FragmentIDsLoader();
        XMLHelpers.parse(fetcher.getContent(), loader);
        ids.addAll(loader.getFragmentIDs());
      }
    } catch (IOException | FoundationException ex) {
      LOGGER.warn("Unable to read the fragments of {}", uri.getPath(), ex);
    }
    return ids;
  }

  /** Whether a locator has an edit (xlink "Documentation...") of the group, not archived. */
  private static boolean hasEdit(Locator loc, Group group) {
    for (Iterator<LocatorForXLink> i = loc.getXLinksForLocator(); i.hasNext();) {
      XLink xl = i.next().getXLink();
      // A null group accepts edits of any group.
      if (xl != null && xl.getContentRole() != null && xl.getContentRole().startsWith("Documentation")
          && !xl.isArchived() && (group == null || xl.getGroupsCol().contains(group))) return true;
    }
    return false;
  }

  // XLinks on URIs -----------------------------------------------------------------------------

  /**
   * The workflow steps of a URI: its workflow threads (xlinks "Workflow"), with their replies.
   *
   * @param db    The database
   * @param uri   The URI
   * @param group The group of the workflows, <code>null</code> for all
   * @return The workflow steps not archived
   * @throws QueryFailedException If the database cannot be queried
   */
  public static List<XLink> getWorkflowsForURI(Database db, URI uri, Group group) throws QueryFailedException {
    // A linked set keeps the first order and drops a root or reply seen through more than one
    // locator.
    Set<XLink> steps = new LinkedHashSet<>();
    for (XLink root : threadRoots(uri)) {
      if (!XLinks.isWorkflow(root) || (group != null && !root.getGroupsCol().contains(group))) continue;
      steps.add(root);
      steps.addAll(root.getRepliesCol());
    }
    // Filtered after collecting, so an archived workflow root is dropped while its replies that
    // are workflows and not archived stay.
    steps.removeIf(x -> !XLinks.isWorkflow(x) || x.isArchived());
    return new ArrayList<>(steps);
  }

  /**
   * The releases of a URI (xlinks "Documentation-Release" on it), last first.
   *
   * @param db          The database
   * @param uri         The URI
   * @param publication The publication whose default group made the releases, may be <code>null</code>
   * @param page        The page, from 1
   * @param pagesize    The page size, -1 for all
   * @param group       The group that made the releases, <code>null</code> for that of the publication (or any)
   * @return The releases not archived
   * @throws QueryFailedException If the database cannot be queried
   */
  public static List<XLink> getReleasesForURI(Database db, URI uri, Publication publication, int page, int pagesize,
      Group group) throws QueryFailedException {
    // A given group wins. Otherwise the publication's default group is used; with neither,
    // releases of any group count.
    Group g = group != null || publication == null ? group : DatabaseQuery.getGroupById(db, publication.getDefaultGroupId());
    List<XLink> releases = new ArrayList<>();
    for (XLink root : threadRoots(uri)) {
      if ("Documentation-Release".equals(root.getContentRole()) && !root.isArchived()
          && (g == null || root.getGroupsCol().contains(g)) && !releases.contains(root)) releases.add(root);
    }
    // Reversing puts the newest first and undated releases last. Equal dates go by id, highest
    // first.
    releases.sort(Comparator.comparing(XLink::getDate, Comparator.nullsFirst(Comparator.<Date>naturalOrder()))
        .thenComparing(XLink::getId).reversed());
    // A page size of 0 or less returns every release and ignores the page.
    if (pagesize <= 0) return releases;
    // A page below 1 counts as 1. Page 3 of size 10 starts at 20; a page past the end gives an
    // empty list.
    int from = Math.min(releases.size(), (Math.max(page, 1) - 1) * pagesize);
    return new ArrayList<>(releases.subList(from, Math.min(releases.size(), from + pagesize)));
  }

  /**
   * Marks the xrefs pointing to a URI as modified.
   *
   * @param uri  The URI
   * @param date When it changed
   * @param db   The database
   * @throws DatabaseException If the database cannot be queried
   */
  public static void updateLastModifedForXRefs(URI uri, Date date, Database db) throws DatabaseException {
    for (LocatorForXLink lfx : DatabaseQuery.getLocatorForXLinksByURIReverseXRef(db, uri)) {
      if (lfx.getXLink() != null) lfx.getXLink().setModifiedDate(date);
    }
  }

  /** The xlinks starting threads on the locators of a URI (links without a role). */
  static List<XLink> threadRoots(URI uri) {
    List<XLink> roots = new ArrayList<>();
    for (Locator loc : uri.getLocatorsCol()) {
      for (Iterator<LocatorForXLink> i = loc.getXLinksForLocator(); i.hasNext();) {
        LocatorForXLink lfx = i.next();
        // A link without a role is the start of a thread; links with a role are not roots.
        if (lfx.getRole() == null && lfx.getXLink() != null) roots.add(lfx.getXLink());
      }
    }
    return roots;
  }

  // History and properties ---------------------------------------------------------------------

  /**
   * Adds a modification, now, to the history of a URI.
   *
   * @param uri    The URI
   * @param author Who changed it, may be <code>null</code>
   * @param db     The database
   * @throws DatabaseException If it cannot be stored
   */
  public static void addURIHistoryXLink(URI uri, Member author, Database db) throws DatabaseException {
    addURIHistoryXLink(uri, author, null, null, null, null, null, null, db);
  }

  /**
   * Adds an event to the history of a URI.
   *
   * @param uri    The URI
   * @param author Who made the event, may be <code>null</code>
   * @param date   When, <code>null</code> for now
   * @param event  The event, such as "creation" or "upload", <code>null</code> for a modification
   * @param labels The labels of the event, may be <code>null</code>
   * @param db     The database
   * @throws DatabaseException If it cannot be stored
   */
  public static void addURIHistoryXLink(URI uri, Member author, Date date, String event, String[] labels, Database db)
      throws DatabaseException {
    addURIHistoryXLink(uri, author, date, null, event, labels, null, null, db);
  }

  /**
   * Adds an event to the history of a URI: an xlink on its "default" locator.
   *
   * @param uri          The URI
   * @param author       Who made the event, may be <code>null</code>
   * @param date         When, <code>null</code> for now
   * @param originalPath The path as it was given, when it differs from the stored one, may be <code>null</code>
   * @param event        The event, such as "creation" or "upload", <code>null</code> for a modification
   * @param labels       The labels of the event, may be <code>null</code>
   * @param previousPath The path of the URI before the event, may be <code>null</code>
   * @param note         A note about the event, may be <code>null</code>
   * @param db           The database
   * @return The xlink of the event
   * @throws DatabaseException If it cannot be stored
   */
  public static XLink addURIHistoryXLink(URI uri, Member author, Date date, String originalPath, String event,
      String[] labels, String previousPath, String note, Database db) throws DatabaseException {
    // Null or empty means a modification. "upload" gives the role "File Upload".
    String e = event == null || event.isEmpty() ? "modification" : event;
    XLink xl = XLink.create(db);
    xl.setType(HISTORY);
    xl.setContentRole("File " + Character.toUpperCase(e.charAt(0)) + e.substring(1));
    String title = uri.getDisplayTitle();
    // Titles are cut to 1000 characters.
    xl.setContentTitle(title.length() > 1000 ? title.substring(0, 1000) : title);
    xl.setMember(author);
    xl.setDate(date == null ? new Date() : date);
    xl.setAccepted(Boolean.TRUE);
    xl.setLabels(labels == null ? null : Labels.labelsToCommaSeparated(labels));
    // Null values add no content.
    addContent(db, xl, "history/original-path", originalPath);
    addContent(db, xl, "history/previous-path", previousPath);
    addContent(db, xl, "history/note", note);
    // The inserted xlink returned here is the one attached to the locator and returned.
    xl = xl.insert(db);
    LocatorRule.addXLinkToLocator(db, xl, uri, "default", null, null, null);
    return xl;
  }

  /**
   * @param uri   A URI
   * @param event The event, such as "creation", <code>null</code> for any
   * @param db    The database
   * @return The oldest event of the history of the URI, <code>null</code> if none
   */
  public static XLink getURIXLink(URI uri, String event, Database db) {
    XLink found = null;
    for (Locator loc : uri.getLocatorsList(Predicates.predicateLocatorFragment(db, "default"))) {
      for (Iterator<LocatorForXLink> i = loc.getXLinksForLocator(); i.hasNext();) {
        XLink xl = i.next().getXLink();
        // Roles are matched ignoring case, so "creation" matches "File Creation". The lowest id is
        // taken as the oldest event.
        if (xl != null && HISTORY.equals(xl.getType()) && (event == null || xl.getContentRole().equalsIgnoreCase("File " + event))
            && (found == null || xl.getId() < found.getId())) found = xl;
      }
    }
    return found;
  }

  /**
   * @param uri  A URI
   * @param db   The database
   * @param name The name of a property
   * @return Its values, <code>null</code> if the URI does not have it
   */
  public static List<String> getURIPropertyValues(URI uri, Database db, String name) {
    XLink xl = getURIXLink(uri, null, db);
    Content c = xl == null ? null : property(xl, name);
    // Values are split on "\n", so empty data gives one empty value.
    return c == null || c.getData() == null ? null : new ArrayList<>(Arrays.asList(c.getData().split("\n")));
  }

  /**
   * Sets a property of a URI, kept with the first event of its history.
   *
   * @param uri    A URI, with a history
   * @param db     The database
   * @param name   The name of the property
   * @param values Its values
   * @throws DatabaseException If the URI has no history or the property cannot be stored
   */
  public static void setURIProperty(URI uri, Database db, String name, Collection<String> values) throws DatabaseException {
    XLink xl = getURIXLink(uri, null, db);
    if (xl == null) throw new DatabaseException("No history to keep the properties of URI " + uri.getId());
    Content c = property(xl, name);
    // An empty collection stores "" rather than removing the property.
    if (c == null) addContent(db, xl, PROPERTY + name, String.join("\n", values));
    else c.setData(String.join("\n", values));
  }

  private static Content property(XLink xl, String name) {
    for (Content c : xl.getContentsCol()) {
      if ((PROPERTY + name).equals(c.getType())) return c;
    }
    return null;
  }

  private static void addContent(Database db, XLink xl, String type, String data) throws DatabaseException {
    // Null data adds nothing, so optional contents can be passed without checks.
    if (data == null) return;
    Content c = Content.create(db);
    c.setType(type);
    c.setData(data);
    xl.addContents(c);
  }

}
