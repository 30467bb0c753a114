/*
 * Archives a batch of local documents by moving them into a dated folder under the group's archive
 * folder, on the host of the group's default group URI. initThread must run before addObject: it
 * loads the group and its default group URI, makes sure the archive, year and two-digit month
 * folders exist in the database and on disk, and builds a MoveURIThread aimed at the month folder.
 * Each addObject then rejects URLs, the archive folder itself and anything already under it, and
 * queues the document under a name not used earlier in the batch, on disk or by an existing URI.
 * archiveRoot, archivePath and destinationNames carry state from initThread into every addObject
 * call.
 */
package com.obvavik.action;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.publish.Publisher;
import com.obvavik.uri.MoveURIThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;

/**
 * An implementation of an action to archive a batch of URIs.
 */
public final class URIArchive implements Action<URI> {

  /**
   * Upper limit for the counter appended to archive names.
   */
  private static final int MAX_COUNTER = 1000000000;

  /**
   * Path of the group's archive folder, set in initThread; for a group named "x-y" it ends in
   * "/x/y/archive".
   */
  private String archiveRoot = null;

  /**
   * Month folder that receives the archived documents: archiveRoot, then the year, then the
   * two-digit month.
   */
  private String archivePath = null;

  /**
   * The thread implementation.
   */
  private MoveURIThread thread = null;

  /**
   * For ensuring unique counters per batch archive.
   */
  private final Collection<String> destinationNames = new ArrayList<>();

  /**
   * Archiving needs edit permission on each document being moved.
   */
  @Override
  public PermissionCheck permissionCheck(URI uri) {
    return new EditURICheck(uri);
  }

  /**
   * Not used.
   */
  @Override
  public Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) {
    // Archiving runs through the thread from initThread, so there is no publisher.
    return null;
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr) throws ActionException {
    Group group;
    try {
      // A failed query and a missing group both end the action before any folder is created.
      group = GroupRule.getGroup(db, parent.getGroupName());
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group " + parent.getGroupName() + ": " + e.getMessage());
    }
    if (group == null) throw new ActionException("Invalid group " + parent.getGroupName());

    GroupURI guri;
    try {
      // The default group URI supplies the scheme, host and port for the created folders and for
      // the move destination.
      guri = GroupURIRule.getDefaultGroupURI(group);
      if (guri == null) throw new ActionException("There is no default Group URI.");
    } catch (GetCollectionException e) {
      throw new ActionException("Failed to compute default Group URI: " + e.getMessage());
    }

    // Dashes in the group name become folder levels, so "x-y" gives the prefix plus
    // "/x/y/archive".
    this.archiveRoot = GlobalSettings.getSitePrefix() + "/" + group.getName().replace('-', '/') + "/archive";
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(System.currentTimeMillis());
    // Calendar.MONTH counts from zero, so one is added to get 1 to 12.
    int month = now.get(Calendar.MONTH) + 1;
    this.archivePath = this.archiveRoot + "/" + now.get(Calendar.YEAR);

    // The archive folder, then the year folder, are made first: each next folder is created inside it.
    getFolderForSchemeHostPortPath(db, tr, guri.getScheme(), guri.getHost().getName(), guri.getPort(), this.archiveRoot);
    getFolderForSchemeHostPortPath(db, tr, guri.getScheme(), guri.getHost().getName(), guri.getPort(), this.archivePath);
    // Single-digit months get a leading zero, so month 3 becomes "03" and month 11 stays "11".
    this.archivePath = this.archivePath + "/" + (month < 10 ? "0" : "") + month;
    getFolderForSchemeHostPortPath(db, tr, guri.getScheme(), guri.getHost().getName(), guri.getPort(), this.archivePath);

    Member author;
    try {
      author = DatabaseQuery.getMemberById(db, parent.getMemberID());
      // This ActionException is not a QueryFailedException, so it passes through the catch below
      // unchanged.
      if (author == null) throw new ActionException("Invalid author " + parent.getMemberID());
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load member " + parent.getMemberID() + ": " + e.getMessage());
    }

    this.thread = MoveURIThread.newInstance(true, author.getUsername(), group);
    // Every document in the batch goes into the same month folder.
    this.thread.setDestinationDetails(guri.getScheme(), guri.getHost().getName(), guri.getPort(), this.archivePath);
    // Only the current group is passed to the thread as a comment group.
    this.thread.setCommentGroups(Collections.singletonList(group.getName()));

    // Remove existing cross references for a URL that is being moved
    this.thread.setRemoveXRefs("true".equals(parent.getParameter(StandardParameters.removexrefs.name())));
    return this.thread;
  }

  @Override
  public void addObject(URI uri, Database db) throws ActionException {
    try {
      if (URIs.isExternal(uri)) throw new ActionException("Use archiveurl action for URLs.", true);
      // The archive root is compared without regard to case.
      if (this.archiveRoot.equalsIgnoreCase(uri.getPath())) {
        throw new ActionException("The 'archive' folder for a group cannot be removed.", true);
      }
      // The trailing slash limits the match to paths inside the archive folder, so a sibling such
      // as ".../archive-old" is not rejected.
      if (uri.getPath().startsWith(this.archiveRoot + "/")) {
        throw new ActionException("The URI " + uri.getDecodedPath() + " is already archived.", true);
      }
      // The name is chosen now, per document, so each call sees the names picked by earlier calls
      // in this batch.
      this.thread.addURIToMove(uri.getId(), findArchiveName(db, uri));
    } catch (QueryFailedException ex) {
      throw new ActionException("Error while accessing the database: " + ex.getMessage(), ex);
    }
  }

  // Find non-conflicting name
  private String findArchiveName(Database db, URI uri) throws QueryFailedException {

    // The counter is inserted between the two parts, so candidates run "a.psml", "a-1.psml",
    // "a-2.psml" until one is free.
    String[] oldFilename = URIRule.getFilename(uri);
    boolean filter = URIs.isExternal(uri);

    String archiveFilename = oldFilename[0] + oldFilename[1];
    for (int i = 1; i < MAX_COUNTER; i++) {
      // URI conflict?
      boolean exists = destinationNames.contains(archiveFilename);

      // The disk is checked only when the batch has not already claimed the name.
      if (!exists && !filter) {
        // Does file exist in this path with the same name?
        String real_path = URIRule.getRealPath(Settings.getContextPath(), this.archivePath + "/" + archiveFilename);
        if (new File(real_path).exists()) exists = true;
      }

      // Only segments are encoded: "%2F" is turned back into "/" so the path keeps its folder
      // levels.
      if (!exists) {
        URI turi =
            DatabaseQuery.getURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(),
                URLCoder.encode(this.archivePath + "/" + archiveFilename).replaceAll("%2F", "/"));
        // does uri exists for it?
        if (turi != null) exists = true;
      }
      if (!exists) break;
      archiveFilename = oldFilename[0] + "-" + i + oldFilename[1];
    }
    // The chosen name is recorded before any move happens, so a later document with the same
    // filename gets the next counter.
    this.destinationNames.add(archiveFilename);

    // Remove the file extension
    return archiveFilename.replaceAll("\\.[^\\.]*?$", "");
  }

  /**
   * Returns the folder URI for the given location, creating it in the database and
   * on the file system if it does not exist yet.
   *
   * @param scheme
   * @param host
   * @param port
   * @param path
   *
   * @return The URI of the folder.
   *
   * @throws ActionException Should an error occur whilst trying to create a new URI.
   */
  private URI getFolderForSchemeHostPortPath(Database db, Transaction tr, String scheme, String host, Integer port,
      String path) throws ActionException {
    try {
      // The folder is looked up first and created only if absent, so a second run in the same
      // month reuses the existing folders.
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);
      if (uri == null) {
        uri = URIRule.createURIForSchemeHostPortPathType(db, tr, scheme, host, port, path, "folder");
        if (uri == null) throw new ActionException("No group URI for: " + scheme + "://" + host + ":" + path);

        // Create folder in file system!
        String real_path = URIRule.getRealPath(Settings.getContextPath(), path);
        // mkdir returns false when the folder already exists, so isDirectory accepts that case;
        // mkdir does not create parents, which is why initThread creates the root, year and month
        // in that order.
        if (!new File(real_path).mkdir() && !new File(real_path).isDirectory())
          throw new ActionException("Unable to create directory for: " + scheme + "://" + host + ":" + path);
      }
      return uri;
    } catch (DatabaseException ex) {
      // The cause is not attached; only the location appears in the message.
      throw new ActionException("Unable to get URI for: " + scheme + "://" + host + ":" + path);
    }
  }

}
