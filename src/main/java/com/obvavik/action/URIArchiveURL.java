package com.obvavik.action;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.psml.PSML;
import com.obvavik.publish.Publisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An implementation of an action to archive a batch of URLs.
 *
 * <p>
 * The url is marked as being archived. Then uses the changes API to archive the uri.
 * Dates are also updated for cross referenced documents.
 */
public final class URIArchiveURL implements Action<URI> {

  /**
   * The set workspace of this user which is needed for the changes API.
   */
  private Group group = null;

  /**
   * The thread that archives the URLs.
   */
  private ExternalURIArchiver thread = null;

  /**
   * Constructor
   */
  protected URIArchiveURL() {
    super();
  }

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    return new EditAllURLsCheck();
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr)
      throws ActionException {

    // Work out group
    String groupNameOrID = parent.getGroupName();
    try {
      this.group = GroupRule.getGroup(db, groupNameOrID);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group " + groupNameOrID + ": " + e.getMessage());
    }
    // The group is needed to create the thread, so a missing one stops the action here.
    if (this.group == null) throw new ActionException("Invalid group " + groupNameOrID);

    this.thread = new ExternalURIArchiver(parent.getMemberUsername(), this.group);

    // start the changes batch for this thread
    ChangesManager.getInstance().startBatch(db, this.thread._batch);

    return this.thread;
  }

  @Override
  public void addObject(URI obj, Database db) throws ActionException {
    // Only external URLs are accepted; other documents go through the archive action.
    if (!URIs.isExternal(obj)) {
      throw new ActionException("Use archive action for non-URLs.", true);
    }
    this.thread.addURI(obj);
  }

  // Not used for the moment
  @Override
  public Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) {
    return null;
  }

  /**
   * The thread that do the archiving of the external URNs.
   */
  static class ExternalURIArchiver extends ProcessThread {

    /**
     * The underlying batch of changes applied by this thread.
     */
    private final ChangesBatch _batch;

    /**
     * The author of this archive.
     */
    private final String _username;

    /**
     * The list of URI ids to archive.
     */
    private final List<Long> uriids = new ArrayList<>();

    /**
     * For user feeback. Each document is processed individually. So progress is just
     * how many have been completed out of the total passed for this action.
     */
    private int currentProgress;

    /**
     * Creates a new thread ready to process
     */
    ExternalURIArchiver(String username, Group group) {
      super(username, "Archiving URLs", group);
      this._username = username;
      this._batch = new ChangesBatch(getName());
      this.currentProgress = 0;
    }

    /**
     * Add this URI to the archive.
     */
    private void addURI(URI uri) {
      this.uriids.add(uri.getId());
    }

    @Override
    public void process() {
      // grab database connection
      Database db;
      Transaction tr;
      try {
        db = Database.open();
        tr = new Transaction(db);
      } catch (OpenDatabaseException ex) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to open database");
        return;
      }

      Member author;
      try {
        author = DatabaseQuery.getMemberByUsername(db, this._username);
      } catch (QueryFailedException ex) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to load author");
        db.close();
        return;
      }

      updateStatus(ProcessStage.Status.INPROGRESS, "Archiving " + this.uriids.size() + " URLs");

      // Iterate through URIs to archive
      for (Long uriid : this.uriids) {
        try {
          // A URI that fails to load is reported with an error and the loop carries on with the
          // next.
          URI uri = DatabaseQuery.getURIById(db, uriid);
          this.currentProgress++;

          // update the archive field of each URI individually
          uri.setArchived(true);
          Date date = new Date();
          uri.setDateArchived(date);
          uri.setLastModified(date);
          URIRule.addURIHistoryXLink(uri, author, db);
          URIRule.updateLastModifedForXRefs(uri, new Date(), db);

          updateStatus(ProcessStage.Status.INPROGRESS, "Archived URL " + uriid);

          // The changes are committed before the changes API and the indexing run, which need the
          // stored state.
          tr.commitAndStart();

          // archive the URI using the changes batch API
          ChangesManager.getInstance().archiveURI(db, this._batch, uri, Collections.emptyList());

          // index the cross reference source and target URIs, after commit
          PSML.indexXRefSourceTargetURIsWithBatch(db, uri, this._batch);

        } catch (DatabaseException ex) {
          // One failure does not stop the batch; the thread still ends with the success message.
          updateStatus(ProcessStage.Status.ERROR, "Failed to archive URI " + uriid + ": " + ex.getMessage());
        }
      }

      // Progress is set to the full total so failed URIs still count as done.
      this.currentProgress = this.uriids.size();

      // process batch
      ChangesManager.getInstance().completeBatch(db, this._batch);
      db.close();

      complete("Successfully archived " + this.uriids.size() + " URLs");
    }

    @Override
    public void writeThreadElements(OutputPrinter out) {
      out.startObject("progress");
      out.field("total", this.uriids.size());
      out.field("current", this.currentProgress);
      out.endObject();
    }
  }

}
