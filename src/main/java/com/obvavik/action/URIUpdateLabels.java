/*
 * Batch-adds or batch-removes labels on URIs through a background process thread. initThread
 * resolves the group, validates the comma-separated "labels" parameter, builds a LabelUpdater and
 * starts its changes batch. addObject queues URI IDs on that updater. Its process method later
 * reopens the database and updates, commits and records each URI in turn, then completes the
 * batch.
 */
package com.obvavik.action;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.publish.Publisher;
import com.obvavik.uri.URIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Batch action adding labels to or removing labels from URIs.
 */
public final class URIUpdateLabels implements Action<URI> {

  /**
   * The group
   */
  private Group group = null;

  /**
   * True to add the labels and false to remove them; fixed at construction and passed on to the
   * updater.
   */
  private final boolean _add;

  /**
   * Null until initThread runs; addObject relies on it, so the thread must be initialised before
   * URIs are added.
   */
  private LabelUpdater updater = null;

  protected URIUpdateLabels(boolean add) {
    this._add = add;
  }

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // External URIs need the broader edit-all-URLs permission, while other URIs are checked
    // individually for edit rights.
    if (URIs.isExternal(uri)) {
      return new EditAllURLsCheck();
    } else {
      return new EditURICheck(uri);
    }
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr) throws ActionException {

    String groupNameOrID = parent.getGroupName();
    try {
      this.group = GroupRule.getGroup(db, groupNameOrID);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group " + groupNameOrID + ": "+e.getMessage());
    }
    if (this.group == null)
      throw new ActionException("Invalid group " + groupNameOrID);

    String labelsList = parent.getParameter("labels");
    if (labelsList == null)
      throw new ActionException("labels parameter is missing", true);

    // The whole comma-separated string is validated before it is split, so an invalid entry
    // rejects the entire request.
    if (!URIUtils.checkLabels(null, labelsList))
      throw new ActionException("labels parameter invalid", true);

    String[] labels = Strings.split(labelsList, ',');

    this.updater = new LabelUpdater(parent.getMemberUsername(), this.group, labels, this._add);
    // The batch is started here on the caller's database and only completed inside process, on the
    // thread's own connection.
    ChangesManager.getInstance().startBatch(db, this.updater._batch);
    return this.updater;
  }

  @Override
  public void addObject(URI uri, Database db) {
    this.updater.addURI(uri);
  }

  @Override
  public Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) {
    return null;
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  /**
   * Process thread adding or removing the labels on each collected URI.
   */
  static class LabelUpdater extends ProcessThread {

    private final boolean _add;
    private final String[] _labels;
    private final ChangesBatch _batch;
    private final String _username;

    /**
     * IDs are collected before process runs; the list size is the total reported as progress.
     */
    private final List<Long> uriids = new ArrayList<>();
    /**
     * Counts URIs loaded so far; a URI whose lookup throws is not counted.
     */
    private int currentProgress = 0;

    LabelUpdater(String username, Group group, String[] labels, boolean add) {
      super(username, add? "Adding labels to documents" : "Removing labels from documents", group);
      this._add = add;
      this._labels = labels;
      this._username = username;
      // The batch is named after this thread's name, which the superclass sets from the add/remove
      // description.
      this._batch = new ChangesBatch(getName());
    }

    private void addURI(URI uri) {
      this.uriids.add(uri.getId());
    }

    @Override
    public void process() {
      // Builds the label count text used in status messages, for example a length of 3 gives "3
      // labels" and a length of 1 gives "1 label".
      String labelsString = this._labels.length == 1? "1 label" : this._labels.length+" labels";

      Database db;
      Transaction tr;
      try {
        // The thread opens its own database and transaction rather than using the ones given to
        // initThread.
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

      // Reports the planned work before the loop, for example "Adding 2 labels to 5 documents".
      updateStatus(ProcessStage.Status.INPROGRESS, (this._add ? "Adding "+labelsString+" to " : "Removing "+labelsString + " from ") +  uriids.size()+" documents");
      for (Long uriid : this.uriids) {
        try {
          URI uri = DatabaseQuery.getURIById(db, uriid);
          currentProgress++;
          if (this._add)
            Labels.addLabels(uri, this._labels);
          else
            Labels.removeLabels(uri, this._labels);

          URIRule.addURIHistoryXLink(uri, author, db);
          uri.setLastModified(new Date());

          // Cancellation is checked after the labels are changed in memory but before the commit.
          // On cancel, this URI's change is aborted, while URIs already committed keep their
          // changes.
          if (!wasCancelled()) {
            updateStatus(ProcessStage.Status.INPROGRESS, (this._add ? "Added "+labelsString+" to " : "Removed "+labelsString+" from ") + " document " + uri.getDecodedPath());
            // Commits each URI separately and starts a new transaction, so a later failure does
            // not undo earlier URIs.
            tr.commitAndStart();
            Publications.updateURI(uri);
            // The change is recorded together with every group the URI belongs to.
            ChangesManager.getInstance().modifyURI(db, this._batch , uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
          } else {
            ChangesManager.getInstance().completeBatch(db, this._batch);
            // abort transaction
            tr.abort();
            db.close();
            return;
          }

        } catch (DatabaseException ex) {
          // A database error on one URI is reported as an error status, and the loop continues
          // with the next ID.
          updateStatus(ProcessStage.Status.ERROR, "Failed to update URI "+uriid+": "+ex.getMessage());
        }
      }
      // Forces progress to the total so the final report reads complete, even when some URIs
      // failed.
      this.currentProgress = this.uriids.size();
      ChangesManager.getInstance().completeBatch(db, this._batch);
      db.close();
      complete("Successfully "+(this._add ? "added "+labelsString+" to " : "removed "+labelsString+" from ")+this.uriids.size()+" documents");
    }

    @Override
    public void writeThreadElements(OutputPrinter out) {
      out.startObject("progress");
      // Progress is exposed as the total number of queued IDs and the number processed so far.
      out.field("total", this.uriids.size());
      out.field("current", this.currentProgress);
      out.endObject();
    }
  }

}
