package com.obvavik.version;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.util.Labels;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds a version (an xlink "Documentation-Release" on the default fragment) to documents, those
 * of a folder for a folder, and notifies the group as asked.
 */
public final class CreateVersionThread extends ProcessThread {

  /**
   * A version to add.
   *
   * @param title         The title of the version
   * @param author        Who makes it
   * @param date          When, <code>null</code> for now
   * @param moderatorOnly Whether only moderators can see it
   * @param group         The group of the version
   * @param content       The note, may be <code>null</code>
   * @param labels        The labels, may be <code>null</code>
   * @param notification  Who to notify, <code>null</code> for nobody
   * @param contentType   The type of the note, "text/plain" if <code>null</code>
   */
  public record Version(String title, Member author, Date date, boolean moderatorOnly, Group group,
      String content, String[] labels, Notify notification, String contentType) {
  }

  private final Version version;

  /**
   * The linked set keeps the order IDs were added and drops an ID added twice.
   */
  private final Set<Long> uris = new LinkedHashSet<>();

  /**
   * Both stay -1 until process has counted the documents, so progress shows no total before then.
   */
  private int total = -1, current = -1;

  /**
   * @param username The member adding the version
   * @param group    The group the version is added in
   * @param uriids   The documents, <code>null</code> to add them with {@link #addURI(Long)}
   * @param version  The version
   */
  public CreateVersionThread(String username, Group group, Collection<Long> uriids, Version version) {
    super(username, "Create version thread for group " + group.getName(), group);
    this.version = version;
    // With null the set starts empty and is filled through addURI.
    if (uriids != null) this.uris.addAll(uriids);
  }

  /** @param uriid A document (or folder) to add the version to */
  public void addURI(Long uriid) {
    this.uris.add(uriid);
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
      // All versions share one transaction, so a cancelled run is aborted as a whole rather than
      // leaving some documents versioned.
      Transaction tr = new Transaction(db);
      tr.begin();
      List<URI> documents = documents(db);
      this.total = documents.size();
      this.current = 0;
      List<XLink> versions = new ArrayList<>();
      for (URI uri : documents) {
        // Checked before each document, so a cancel takes effect between documents, never halfway
        // through one.
        if (wasCancelled()) {
          tr.abort();
          complete("Cancelled");
          return;
        }
        versions.add(createVersion(db, uri));
        uri.setLastModified(new Date());
        this.current++;
      }
      // Change records and emails come only after the commit, so a cancelled or failed run records
      // and notifies nothing.
      tr.commit();
      ChangesManager changes = ChangesManager.getInstance();
      // The plural is dropped only for exactly one document, e.g. "Adding version to 3 documents".
      ChangesBatch batch = new ChangesBatch("Adding version to " + this.total + " document" + (this.total == 1 ? "" : "s"));
      changes.startBatch(db, batch);
      // Changes are recorded for the version's group, which may differ from the thread's group.
      for (URI uri : documents) changes.modifyURI(db, batch, uri, this.version.group());
      changes.completeBatch(db, batch);
      for (XLink xl : versions) {
        try {
          // A failed email only adds a warning; the other versions are still notified and the run
          // completes.
          Emails.sendNewComment(db, xl, null, null, this.version.notification(), false, false, true);
        } catch (EmailException ex) {
          updateStatus(ProcessStage.Status.WARNING, "Failed to notify version " + xl.getId() + ": " + ex.getMessage());
        }
      }
      complete("Added version to " + this.total + " document" + (this.total == 1 ? "" : "s")
          + (hasWarning() ? " with some warnings, see logs" : ""));
    } catch (DatabaseException ex) {
      fail("Failed to add version: " + ex.getMessage());
    } finally {
      db.close();
    }
  }

  /** The documents to version: the URIs given, those of a folder for a folder. */
  private List<URI> documents(Database db) throws DatabaseException {
    // URIs equal under their equals method are kept once, in first-seen order, so a document named
    // directly and through its folder gets one version.
    Set<URI> documents = new LinkedHashSet<>();
    for (Long id : this.uris) {
      URI uri = DatabaseQuery.getURIById(db, id);
      if (uri == null) {
        // An unknown ID is skipped with a warning and the run goes on.
        updateStatus(ProcessStage.Status.WARNING, "Unknown URI " + id);
      } else if (URIRule.isFolder(uri)) {
        // The trailing slash keeps sibling paths out, e.g. folder "/a/b" does not match "/a/bc";
        // subfolders themselves get no version.
        for (URI u : DatabaseQuery.getURIsBySchemeHostPortSubpath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath() + "/", false))
          if (!URIRule.isFolder(u)) documents.add(u);
      } else {
        documents.add(uri);
      }
    }
    return new ArrayList<>(documents);
  }

  /** Stores the version of a document, a new thread on its default fragment. */
  private XLink createVersion(Database db, URI uri) throws DatabaseException {
    Version v = this.version;
    XLink xl = XLink.create(db);
    xl.setContentRole("Documentation-Release");
    xl.setContentTitle(v.title());
    // The author is loaded again by ID from this database rather than using the given object.
    xl.setMember(DatabaseQuery.getMemberById(db, v.author().getId()));
    xl.setDate(v.date() == null ? new Date() : v.date());
    xl.setLabels(v.labels() == null ? null : Labels.labelsToCommaSeparated(v.labels()));
    xl.setModeratorOnly(v.moderatorOnly());
    xl.setAccepted(Boolean.TRUE);
    // An empty note stores no content at all, like a null one.
    if (v.content() != null && !v.content().isEmpty()) {
      Content c = Content.create(db);
      c.setType(v.contentType() == null ? "text/plain" : v.contentType());
      c.setData(v.content());
      xl.addContents(c);
    }
    if (v.group() != null) xl.addGroups(DatabaseQuery.getGroupById(db, v.group().getId()));
    xl = xl.insert(db);
    XLinkRule.addXLink(db, xl, uri, "default", null);
    // Each version starts its own thread, so it is its own thread end.
    xl.setThreadEnd(xl);
    return xl;
  }

}
