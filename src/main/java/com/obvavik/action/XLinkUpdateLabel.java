package com.obvavik.action;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.permission.EditXLinkCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.comment.Comments;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.publish.Publisher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Bulk action that adds or removes a comma-separated set of labels on XLinks, run as a background
 * process thread that commits one XLink at a time.
 */
public final class XLinkUpdateLabel implements Action<XLink> {

  private final boolean addLabels;

  /**
   * The flag decides the direction for every XLink in this action; it cannot change after
   * construction.
   */
  protected XLinkUpdateLabel(boolean add) { this.addLabels = add; }

  private Group group = null;
  /**
   * A processor that updates the labels.
   */
  private LabelUpdater updater = null;

  @SuppressWarnings("unused")
  private String[] _labels = null;
  private String _batch = null;
  private ActionProcessor<XLink> processor = null;
  @SuppressWarnings("unused")
  private String status = "success";

  /**
   * @return Must be level 2 (edit)
   */
  @Override
  public PermissionCheck permissionCheck(XLink xl) {
    return new EditXLinkCheck(URIRule.getURIByXLink(xl), xl);
  }

  /**
   * Initiate the thread to track progress.
   *
   * @return the thread
   *
   * @throws ActionException if the group cannot be loaded or the labels are missing or invalid
   */
  @Override
  public ProcessThread initThread(ActionProcessor<XLink> parent, Database db, Transaction tr) throws ActionException {
    String groupNameOrID = parent.getGroupName();
    try {
      // The group parameter may be a name or an ID; a lookup failure and an unknown group both end
      // the action before any thread or batch exists.
      this.group = GroupRule.getGroup(db, groupNameOrID);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group " + groupNameOrID + ": " + e.getMessage());
    }
    if (this.group == null)
      throw new ActionException("Invalid group " + groupNameOrID);

    String labelsList = parent.getParameter("labels");
    if (labelsList == null)
      throw new ActionException("labels parameter missing", true);
    // Labels are validated as one string before splitting, so a bad entry rejects the whole
    // request rather than only that label.
    if (!Comments.checkLabels(null, labelsList))
      throw new ActionException("labels parameter invalid", true);

    String[] labels = Strings.split(labelsList, ',');

    this.updater = new LabelUpdater(parent.getMemberUsername(), this.group, labels, this.addLabels);
    // The batch is opened here, before any XLink is queued, so every change recorded by the thread
    // belongs to it; the thread closes it on both completion and cancellation.
    ChangesManager.getInstance().startBatch(db, this.updater._batch);
    return this.updater;
  }

  /**
   * Adds the specified XLink to the list of XLinks to modify.
   *
   * @param xlink The XLink to modify
   * @param db    The database to use
   */
  @Override
  public void addObject(XLink xlink, Database db) {
    // Must only be called after initThread, since the updater is created there.
    updater.addXLink(xlink);
  }


  @Override
  public Publisher initPublisher(ActionProcessor<XLink> parent, Database db, Transaction tr) {
    return null;
  }

  @Override
  public boolean isProcess() {
    // Returning true makes this run as a tracked process, with no publisher (initPublisher returns
    // null).
    return true;
  }

  /**
   * A custom thread for updating the labels.
   */
  static class LabelUpdater extends ProcessThread {

    /**
     * When set to true, adds labels; otherwise remove labels
     */
    private final boolean _add;

    /**
     * The list of labels to add or remove
     */
    private final String[] _labels;

    /**
     * The batch to create a changes
     */
    private final ChangesBatch _batch;

    /**
     * Kept so the process can load the member recorded as the modifier of each XLink.
     */
    private final String _username;

    /**
     * The list of XLink IDs
     */
    private final List<Long> xlinkids = new ArrayList<>();

    /**
     * How far are we
     */
    private int currentProgress = 0;

    /**
     * The batch is named after the thread, so its name reflects whether labels are added or
     * removed.
     */
    LabelUpdater(String username, Group group, String[] labels, boolean add) {
      super(username, add ? "Adding labels to comments/tasks" : "Removing labels from comments/tasks", group);
      this._add = add;
      this._labels = labels;
      this._username = username;
      this._batch = new ChangesBatch(getName());
    }

    private void addXLink(XLink xl) {
      // Only the ID is kept; each XLink is reloaded inside process so it reflects the database
      // state at update time.
      this.xlinkids.add(xl.getId());
    }

    @Override
    public void process() {

      // Wording for the status messages, for example "1 label" or "3 labels".
      final String labelsString = this._labels.length == 1 ? "1 label" : this._labels.length + " labels";

      Database db;
      Transaction tr;
      try {
        db = Database.open();
        tr = new Transaction(db);
      } catch (OpenDatabaseException ex) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to open database");
        return;
      }

      final Member author;
      try {
        author = DatabaseQuery.getMemberByUsername(db, this._username);
      } catch (QueryFailedException ex) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to load author");
        db.close();
        return;
      }

      // update our status
      updateStatus(ProcessStage.Status.INPROGRESS, (this._add ? "Adding " + labelsString + " to " : "Removing " + labelsString + " from ") + this.xlinkids.size() + " comments/tasks");

      // loop through the xlinks
      for (Long xlid : this.xlinkids) {
        try {

          // get the XLink
          XLink xl = DatabaseQuery.getXLinkById(db, xlid);
          // Counted before the update, so an XLink that then fails with a database error still
          // advances the progress.
          this.currentProgress++;

          // add or remove labels to the list
          if (this._add)
            Labels.addLabels(xl, this._labels);
          else
            Labels.removeLabels(xl, this._labels);

          // modify the modified date
          Date modified = new Date();
          // All XLinks get the time of their own update, and the same value marks each of their
          // groups as modified.
          xl.setModifiedDate(modified);
          xl.setModifiedBy(author);

          // mark modified groups
          Collection<Group> groups = XLinkRule.getGroups(xl);
          for (Group grp : groups) {
            GroupStateManager.singleton().setCommentsModified(grp, modified);
          }

          // and update our status
          updateStatus(ProcessStage.Status.INPROGRESS,
                  (this._add ? "Added " + labelsString + " to " : "Removed " + labelsString + " from ") + " comment/task " + xlid);

          // commit unless the thread was cancelled
          if (!wasCancelled()) {
            // Each XLink is committed on its own, so a later failure or cancel leaves earlier ones
            // updated.
            tr.commitAndStart();
            // tell changesManager
            ChangesManager.getInstance().modifyComment(db, this._batch, xl, groups);
          } else {
            // On cancel the batch is closed first, then the current XLink's uncommitted change is
            // aborted; earlier commits remain.
            ChangesManager.getInstance().completeBatch(db, this._batch);
            tr.abort();
            db.close();
            return;
          }

        } catch (DatabaseException ex) {
          // A failure is reported but does not stop the loop; remaining XLinks are still
          // processed.
          updateStatus(ProcessStage.Status.ERROR, "Failed to update XLink " + xlid + ": " + ex.getMessage());
        }
      }

      // tell we have finished
      this.currentProgress = this.xlinkids.size();
      // Progress is forced to the total even if some XLinks failed, so the client sees completion.
      ChangesManager.getInstance().completeBatch(db, this._batch);
      db.close();
      complete("Successfully " + (this._add ? "added " + labelsString + " to " : "removed " + labelsString + " from ") + this.xlinkids.size() + " comments/tasks");
    }

    @Override
    public void writeThreadElements(OutputPrinter out) {
      out.startObject("progress");
      out.field("total", this.xlinkids.size());
      out.field("current", this.currentProgress);
      out.endObject();
    }

  }

}
