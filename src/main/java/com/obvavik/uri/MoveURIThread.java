package com.obvavik.uri;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves (or renames, or archives) documents and folders: their files, their paths and those of
 * what a folder holds, with a history event on each URI moved.
 */
public final class MoveURIThread extends ProcessThread {

  private final boolean archive;

  /** The URIs to move, with their new name (<code>null</code> to keep theirs). */
  private final Map<Long, String> uris = new LinkedHashMap<>();

  private List<String> commentGroups = new ArrayList<>();

  /**
   * -1 means no destination; findDestination also treats null as none.
   */
  private Long destinationURIID = -1L;

  private Long destinationGroupURIID = -1L;

  private String scheme, host, path;

  private Integer port;

  private boolean removeXRefs = false;

  /**
   * Both stay -1 until run starts, so progress shows -1 before then.
   */
  private int total = -1, current = -1;

  private MoveURIThread(boolean archive, String username, Group group) {
    super(username, (archive ? "Archive" : "Move") + " URIs thread for group " + group.getName(), group);
    this.archive = archive;
  }

  /**
   * @param archive  Whether the move archives the URIs
   * @param username The member moving them
   * @param group    The group they are moved in
   * @return a new thread
   */
  public static MoveURIThread newInstance(boolean archive, String username, Group group) {
    return new MoveURIThread(archive, username, group);
  }

  /**
   * @param uriid The URI to move
   * @param name  Its new name, <code>null</code> or empty to keep its own; without an extension,
   *              that of the URI is kept
   */
  public void addURIToMove(Long uriid, String name) {
    // Insertion order is kept. Adding the same ID again only replaces its name, so each URI is
    // moved once.
    this.uris.put(uriid, name);
  }

  /** @param groups The groups whose comments on the URIs follow them to their new groups */
  public void setCommentGroups(List<String> groups) {
    this.commentGroups = groups;
  }

  /** @param id The folder to move to, -1 for none */
  public void setDestinationURIID(Long id) {
    this.destinationURIID = id;
  }

  /** @param id The group folder to move to, -1 for none */
  public void setDestinationGroupURIID(Long id) {
    this.destinationGroupURIID = id;
  }

  /**
   * The folder to move to, given by its location.
   *
   * @param scheme The scheme
   * @param host   The host name
   * @param port   The port
   * @param path   The path of the folder
   */
  public void setDestinationDetails(String scheme, String host, Integer port, String path) {
    this.scheme = scheme;
    this.host = host;
    this.port = port;
    this.path = path;
  }

  /** @param remove Whether to mark the forward xrefs of the moved URIs as old */
  public void setRemoveXRefs(boolean remove) {
    this.removeXRefs = remove;
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

  @Override
  public void process() {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database");
      return;
    }
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      // run returns false on any failure, and the whole transaction is aborted.
      if (run(db, tr)) tr.commit();
      else tr.abort();
    } catch (DatabaseException ex) {
      fail("Failed to handle transaction: " + ex.getMessage());
    } finally {
      db.close();
    }
  }

  /**
   * Moves the URIs in the transaction given; the caller commits on true and aborts on false.
   *
   * @param db The database
   * @param tr The transaction
   * @return whether all the URIs were moved
   */
  public boolean run(Database db, Transaction tr) {
    // Each entry holds {new file, old file}, so revert can rename it back. Entries stay until the
    // paths are committed.
    List<File[]> moved = new ArrayList<>();
    // Every path locked here is released in finally, whatever the outcome.
    List<String> locks = new ArrayList<>();
    try {
      Member author = DatabaseQuery.getMemberByUsername(db, getUsername());
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      // The destination must be resolved before this.path, this.host and the others are used
      // below.
      if (!findDestination(db)) return failed("Invalid destination");
      this.total = this.uris.size();
      this.current = 0;
      List<URI> toIndex = new ArrayList<>();
      for (Map.Entry<Long, String> entry : this.uris.entrySet()) {
        if (wasCancelled()) return revert(moved, "Cancelled");
        URI uri = DatabaseQuery.getURIById(db, entry.getKey());
        if (uri == null) return revert(moved, "Unknown URI " + entry.getKey());
        String name = newName(uri, entry.getValue());
        String from = uri.getPath();
        String to = this.path + "/" + name;
        // A URI already at its target is skipped: it gets no history and does not advance
        // "current".
        if (to.equals(from)) continue;
        // Trailing slashes make this a whole-segment test. Moving "/a/b" into "/a/b/c" is refused,
        // while a destination of "/a/bc" is allowed.
        if (URIRule.isFolder(uri) && (this.path + "/").startsWith(from + "/"))
          return revert(moved, "Cannot move a folder into itself");
        // One clash fails the whole batch and reverts the files already moved.
        if (DatabaseQuery.getURIBySchemeHostPortPath(db, this.scheme, this.host, this.port, to) != null)
          return revert(moved, "A document or folder already exists at " + URIRule.getFilenameAsString(to));
        // The files
        File src = new File(URIRule.getRealPath(from)).getCanonicalFile();
        File dest = new File(URIRule.getRealPath(to)).getCanonicalFile();
        // getLocker also matches ancestors and descendants, so a folder cannot be moved while
        // something inside it is being moved, and the reverse.
        if (URILocker.getLocker(src.getPath()) != null || URILocker.getLocker(dest.getPath()) != null)
          return revert(moved, "Documents or folders are currently being moved");
        // Only the source is locked here. The destination is only checked above.
        URILocker.lock(src.getPath(), getThreadID());
        locks.add(src.getPath());
        // A URI with no file on disk still has its path changed below.
        if (src.exists()) {
          // && binds tighter than ||. This fails when the missing parent cannot be created, or
          // when the rename fails.
          if (!dest.getParentFile().exists() && !dest.getParentFile().mkdirs() || !src.renameTo(dest))
            return revert(moved, "Failed to move " + URIRule.getFilenameAsString(from));
          // The new file comes first so revert renames it back to the old one.
          moved.add(new File[] {dest, src});
        }
        // The URIs
        List<URI> all = new ArrayList<>();
        all.add(uri);
        if (URIRule.isFolder(uri)) {
          // The trailing "/" limits this to what the folder holds, so a sibling such as "/a/bc" is
          // not taken for "/a/b".
          all.addAll(DatabaseQuery.getURIsBySchemeHostPortSubpath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), from + "/", true));
          for (GroupURI guri : DatabaseQuery.getGroupURIsBySchemeHostPortSubpathCol(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), from + "/"))
            guri.setPath(to + guri.getPath().substring(from.length()));
        }
        // Comments are gathered only for the URI itself, not for what a folder holds.
        List<XLink> comments = comments(db, uri);
        Date now = new Date();
        for (URI u : all) {
          String previous = u.getPath();
          u.setHost(DatabaseQuery.getHostByName(db, this.host));
          u.setScheme(this.scheme);
          u.setPort(this.port);
          // Moving "/a/b" to "/x/b" turns "/a/b/c.psml" into "/x/b/c.psml".
          u.setPath(to + previous.substring(from.length()));
          u.setLastModified(now);
          URIRule.addURIHistoryXLink(u, author, now, null, this.archive ? "archive" : "move", null, previous, null, db);
          if (this.removeXRefs) removeXRefs(db, u, group, now);
          toIndex.add(u);
        }
        // Comments of the groups given follow the URI to its new default group
        Group target = URIRule.getDefaultGroupForURI(uri);
        if (target != null) {
          for (XLink comment : comments) {
            // The group is added only once per comment, so no duplicate appears.
            if (!comment.getGroupsCol().contains(target)) comment.getGroupsCol().add(target);
          }
        }
        this.current++;
        updateStatus(ProcessStage.Status.INPROGRESS, "Moved " + URIRule.getFilenameAsString(from), false);
      }
      // All path changes are committed before indexing. After this point a failure no longer
      // reverts files.
      tr.commitAndStart();
      // The new paths are committed: the files stay where they were moved
      moved.clear();
      ChangesManager changes = ChangesManager.getInstance();
      ChangesBatch batch = new ChangesBatch((this.archive ? "Archiving " : "Moving ") + toIndex.size() + " URIs");
      changes.startBatch(db, batch);
      for (URI u : toIndex) changes.modifyURI(db, batch, u, DatabaseQuery.getGroupsByURIIdCol(db, u.getId()));
      changes.completeBatch(db, batch);
      // The count includes URIs skipped because they were already at their target.
      complete("Successfully " + (this.archive ? "archived " : "moved ") + this.uris.size() + " URI" + (this.uris.size() == 1 ? "" : "s"));
      return true;
    } catch (DatabaseException | IOException ex) {
      return revert(moved, "Failed to move: " + ex.getMessage());
    } finally {
      // Locks are released only after the commit or the revert.
      locks.forEach(URILocker::unlock);
    }
  }

  /** Sets the destination folder from the group URI or URI given, if any. */
  private boolean findDestination(Database db) throws DatabaseException {
    // A group folder takes precedence over a URI folder, and both take precedence over details
    // already set.
    if (this.destinationGroupURIID != null && this.destinationGroupURIID != -1L) {
      GroupURI guri = DatabaseQuery.getGroupURIById(db, this.destinationGroupURIID);
      if (guri == null) return false;
      String p = guri.getPath();
      setDestinationDetails(guri.getScheme(), guri.getHost().getName(), guri.getPort(), p.endsWith("/*") ? p.substring(0, p.length() - 2) : p);
    } else if (this.destinationURIID != null && this.destinationURIID != -1L) {
      URI folder = DatabaseQuery.getURIById(db, this.destinationURIID);
      if (folder == null || !URIRule.isFolder(folder)) return false;
      setDestinationDetails(folder.getScheme(), folder.getHost().getName(), folder.getPort(), folder.getPath());
    } else if (this.path == null) {
      // A rename: the folder stays that of the (single) URI
      URI uri = this.uris.isEmpty() ? null : DatabaseQuery.getURIById(db, this.uris.keySet().iterator().next());
      // For a rename, the first URI's parent folder is used; a path with no '/' fails.
      if (uri == null || uri.getPath().indexOf('/') < 0) return false;
      setDestinationDetails(uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath().substring(0, uri.getPath().lastIndexOf('/')));
    }
    // A destination without a host is invalid, even when a path is set.
    return this.path != null && this.host != null;
  }

  /** The new name of a URI: the name given, with the extension of the URI if it has none. */
  private static String newName(URI uri, String name) {
    String path = uri.getPath();
    // With no name, the URI keeps its last path segment as it stands, with no re-encoding.
    if (name == null || name.isEmpty()) return path.substring(path.lastIndexOf('/') + 1);
    String[] current = URIRule.getFilename(uri);
    // Folders take the name as given. The result is then encoded with spaces as "%20" instead of
    // "+", so "my file.pdf" becomes "my%20file.pdf".
    String full = URIRule.isFolder(uri) || !URIRule.getExtension(name).isEmpty() ? name : name + current[1];
    // Paths are URL-encoded
    return URLEncoder.encode(full, StandardCharsets.UTF_8).replace("+", "%20");
  }

  /** The comment threads on the URI in the comment groups. */
  private List<XLink> comments(Database db, URI uri) throws DatabaseException {
    List<XLink> comments = new ArrayList<>();
    for (LocatorForXLink lfx : DatabaseQuery.getLocatorForXLinksByURIDiscussion(db, uri)) {
      XLink xl = lfx.getXLink();
      // The groups are matched by name against commentGroups.
      if (xl.getGroupsCol().stream().anyMatch(g -> this.commentGroups.contains(g.getName()))) comments.add(xl);
    }
    return comments;
  }

  /** Marks the forward xrefs of the URI in the group as old. */
  private static void removeXRefs(Database db, URI uri, Group group, Date date) throws DatabaseException {
    // Only the xrefs in the edit group of the group for this URI are marked.
    for (XLink xl : DatabaseQuery.getXRefsForwardURIGroupFragment(db, uri, GroupRule.getEditGroup(db, group, uri), null)) {
      xl.setStatus("Documentation-Old");
      xl.setStatusChangedDate(date);
    }
  }

  /** Moves the files back and fails. */
  private boolean revert(List<File[]> moved, String message) {
    // Files are moved back newest first, in the reverse order of the moves.
    for (int i = moved.size() - 1; i >= 0; i--) moved.get(i)[0].renameTo(moved.get(i)[1]);
    return failed(message);
  }

  private boolean failed(String message) {
    fail(message);
    // The thread is both failed and completed, so it ends.
    complete("Failed");
    return false;
  }

}
