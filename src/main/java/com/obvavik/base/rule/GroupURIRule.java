package com.obvavik.base.rule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jdo.JDOException;

import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;

/**
 * Rules of group folders (group URIs): a path ending with "/*" on a scheme, host and port, which
 * gives its groups the documents under it. The default group folder of a group is the site prefix
 * and its name, '-' read as '/': "/ps/acme/docs/*" for "acme-docs".
 */
public final class GroupURIRule {

  private GroupURIRule() {
  }

  /**
   * @param group A group
   * @return The path of its default group folder
   */
  static String defaultPath(Group group) {
    return GlobalSettings.getSitePrefix() + "/" + group.getName().replace('-', '/') + "/*";
  }

  /**
   * @param group A group
   * @return Its default group folder, <code>null</code> if it has none
   * @throws GetCollectionException If its group folders cannot be loaded
   */
  public static GroupURI getDefaultGroupURI(Group group) throws GetCollectionException {
    // A null group has no default folder, so null is returned instead of failing.
    if (group == null) return null;
    String path = defaultPath(group);
    try {
      // The group folders load lazily. A JDOException raised here is rethrown as
      // GetCollectionException naming the group.
      for (GroupURI guri : group.getGroupURIsCol()) {
        if (path.equals(guri.getPath())) return guri;
      }
    } catch (JDOException ex) {
      throw new GetCollectionException("Unable to load the group folders of " + group.getName(), ex);
    }
    // Also reached when the group has group folders but none at its default path.
    return null;
  }

  /**
   * @param guri A group folder
   * @return Its address, ending with "/*"
   */
  public static String getURIString(GroupURI guri) {
    return URLs.asString(guri.getScheme(), guri.getHost().getName(), guri.getPort() == null ? -1 : guri.getPort(), guri.getPath());
  }

  /**
   * @param db   The database
   * @param guri A group folder
   * @return Whether more than one group uses it
   */
  public static boolean isShared(Database db, GroupURI guri) {
    // Counts the groups linked to the folder, so one group alone is not sharing it.
    return guri.getGroupsCol().size() > 1;
  }

  /**
   * Makes sure the folders down to a group folder are there: each folder under the site prefix
   * down to the group folder itself without a URI gets one, and its directory.
   *
   * @param guri   The group folder
   * @param member Who creates the folders, recorded in their history
   * @param db     The database
   * @return The folder URIs created
   * @throws DatabaseException If one cannot be created
   */
  public static Collection<URI> checkForFolderURIs(GroupURI guri, Member member, Database db) throws DatabaseException {
    String folder = GroupURIs.truncatePath(guri.getPath());
    String prefix = GlobalSettings.getSitePrefix();
    // With prefix "/ps" and folder "/ps/acme/docs", the search starts at index 4. The first '/'
    // found is at 8, giving "/ps/acme", then "/ps/acme/docs" itself, and the prefix is never
    // checked. A folder outside the prefix starts at its own length, so only the folder itself is
    // checked.
    int from = folder.startsWith(prefix + "/") ? prefix.length() + 1 : folder.length();
    List<URI> created = new ArrayList<>();
    // The loop has no stop condition and exits only through the return once the whole folder (i <
    // 0) has been handled.
    for (int i = folder.indexOf('/', from); ; i = folder.indexOf('/', i + 1)) {
      String path = i < 0 ? folder : folder.substring(0, i);
      if (DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path) == null) {
        URI uri = URIRule.folderURI(db, guri, path, member);
        // Only URIs that folderURI actually returns are reported as created.
        if (uri != null) created.add(uri);
      }
      if (i < 0) return created;
    }
  }

  /**
   * Gives a group a group folder: an existing group folder with that address, or a new one.
   *
   * @param db           The database
   * @param tr           The transaction it is made in, committed by the caller; may be <code>null</code>
   * @param removed      Group folders the group is losing at the same time, not counted as overlapping
   * @param group        The group
   * @param existing     The group folders of the group: one with that address is returned as it is
   * @param scheme       The scheme
   * @param host         The host name, of this server
   * @param port         The port
   * @param path         The path of the folder, ending with "/*" (or "/%")
   * @param createFolder Whether to make the directory of the folder if missing
   * @param checkOverlap Whether to refuse a folder holding or held by a group folder of another group
   * @return The group folder, <code>null</code> if refused
   * @throws DatabaseException If it cannot be stored
   */
  public static GroupURI addGroupURIForSchemeHostPortPath(Database db, Transaction tr, Collection<GroupURI> removed,
      Group group, Collection<GroupURI> existing, String scheme, String host, Integer port, String path,
      boolean createFolder, boolean checkOverlap) throws DatabaseException {
    String p = path.endsWith("/%") ? path.substring(0, path.length() - 1) + "*" : path.endsWith("/*") ? path : path + "/*";
    Host h = HostRule.resolveHost(db, host);
    // An unknown host is compared by its lower-case name. createHost stores the name in lower case
    // too.
    String hostName = h == null ? host.toLowerCase() : h.getName();
    for (GroupURI guri : existing) {
      // A folder the group already has is returned without linking the group a second time.
      if (same(guri, scheme, hostName, port, p)) return guri;
    }
    String folder = GroupURIs.truncatePath(p);
    if (checkOverlap) {
      // A group folder above or below this one blocks it, unless it has the same path, is being
      // removed from the group, or already belongs to it.
      for (GroupURI other : DatabaseQuery.getGroupURIsBySchemeHostPortSuperSubpathCol(db, scheme, hostName, port, folder, true, true)) {
        if (!p.equals(other.getPath()) && !removed.contains(other) && !existing.contains(other)) return null;
      }
    }
    // An existing group folder at this address is reused, so several groups can share it.
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme, hostName, port, p);
    if (guri == null) {
      guri = new GroupURI();
      guri.setScheme(scheme);
      // A host that could not be resolved is created as a host of this server, not as an external
      // one.
      guri.setHost(h != null ? h : HostRule.createHost(db, host, false));
      guri.setPort(port);
      guri.setPath(p);
      guri = guri.insert(db);
    }
    guri.getGroupsCol().add(group);
    if (createFolder) {
      File dir = new File(URIRule.getRealPath(folder));
      // An existing directory is accepted. The group is already linked when this throws, so
      // undoing that is left to the caller's transaction.
      if (!dir.isDirectory() && !dir.mkdirs()) throw new DatabaseException("Unable to create the folder " + folder);
    }
    return guri;
  }

  private static boolean same(GroupURI guri, String scheme, String host, Integer port, String path) {
    // A group folder without a host never matches. A null port matches only a null port.
    return scheme.equals(guri.getScheme()) && guri.getHost() != null && host.equals(guri.getHost().getName())
        && (port == null ? guri.getPort() == null : port.equals(guri.getPort())) && path.equals(guri.getPath());
  }

}
