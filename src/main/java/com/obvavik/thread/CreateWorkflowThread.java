package com.obvavik.thread;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A thread for creating workflow for a folder or a batch of URIs.
 *
 *
 */
public final class CreateWorkflowThread extends ProcessThread {

  /**
   * Max number of PSMLs to send workflow notifications for.
   */
  private static final int MAX_WORKFLOW_NOTIFICATION_PSML = 20;

  /**
   * Object to hold workflow values
   */
  private final Workflow workflow;

  /**
   * Holds total and current count for progress.
   */
  private int total = 0;
  private int current = 0;

  /**
   * The URI ID of the folder to apply the workflow function to.
   */
  private final Long uriid;

  /**
   * A list of URI to apply the workflow function to.
   */
  private final List<Long> uriids = new ArrayList<>();

  /**
   * Constructor, uriid can be null, but then uris should have URIs.
   *
   * @param username The username creating the workflow
   * @param group    The group this workflow is for
   * @param uri      The folder or null
   * @param wf       The Workflow object
   */
  public CreateWorkflowThread(String username, Group group, URI uri, Workflow wf) {
    // The title names the folder or says "batch", depending on whether a folder URI was given.
    super(username, "Creating workflow for " + (uri == null ? "batch" : "folder " + uri.getDisplayTitle()), group);
    this.uriid = uri == null ? null : uri.getId();
    this.workflow = wf;
  }

  /**
   * Adds an additional URI to create a workflow for once this process is created.
   *
   * @param id    The URI ID
   */
  public void addURI(Long id) {
    // Only used when no folder was given; with a folder, these IDs are ignored.
    this.uriids.add(id);
  }

  /**
   * Process.
   */
  @Override
  public void process() {
    // Open database connection
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      // complete is called straight after fail because the finally block that normally completes
      // the process is not reached from here.
      fail("Failed to open database: " + ex.getMessage());
      complete("");
      return;
    }
    updateStatus(ProcessStage.Status.INPROGRESS, "Computing documents to process");
    Transaction tr = new Transaction(db);
    boolean withWarnings = false;
    int nbcreated = 0;
    try {
      tr.begin();

      DatabaseQuery.getGroupById(db, this.getGroupID());

      // author of the new workflows (fetch now to save fetching for each document)
      Member author = this.workflow.authorid == null? null : DatabaseQuery.getMemberById(db, this.workflow.authorid);
      if (author == null) {
        // Returning here still runs the finally block, which closes the database and calls
        // complete.
        this.fail("Workflow has no valid author.");
        return;
      }

      // An assignee ID of 0 is treated the same as none, so no member lookup is made.
      Member assigned = this.workflow.assignMemid == null || Long.valueOf(0L).equals(this.workflow.assignMemid) ? null : DatabaseQuery.getMemberById(db, this.workflow.assignMemid);
      Group wgroup = this.workflow.groupid == null ? null : DatabaseQuery.getGroupById(db, this.workflow.groupid);
      if (wgroup == null) {
        this.fail("Workflow has no valid group.");
        return;
      }

      // First compute the URI sub tree
      Collection<URI> uris;
      String batchName;
      if (this.uriid != null) {
        URI folder = DatabaseQuery.getURIById(db, this.uriid);
        if (folder == null || !"folder".equals(folder.getType())) {
          this.fail("URI " + this.uriid + " is not a valid folder URI.");
          return;
        }
        // The trailing slash limits the match to URIs inside the folder, not siblings sharing a
        // name prefix.
        uris = DatabaseQuery.getURIsBySchemeHostPortSubpath(db, folder.getScheme(), folder.getHost().getName(), folder.getPort(), folder.getPath()+"/", false);
        batchName = "Bulk workflow on folder "+folder.getDecodedPath();
      } else if (!this.uriids.isEmpty()) {
        uris = new ArrayList<>();
        for (Long id:this.uriids) {
          URI uri = DatabaseQuery.getURIById(db, id);
          // Prevent folders
          if (!"folder".equals(uri.getType())) {
            uris.add(uri);
          } else {
            updateStatus(ProcessStage.Status.WARNING, "Ignoring URI "+id+" as it is a folder");
          }
        }
        // The count is of requested IDs, including any folders that were skipped.
        batchName = "Bulk workflow on batch with "+this.uriids.size()+" documents";
      } else {
        this.fail("No objects to create version!");
        return;
      }
      this.updateStatus(ProcessStage.Status.INPROGRESS, "Found "+uris.size()+" documents.");

      int maxPSML = GlobalSettings.getInt("maxWorkflowNotifications", MAX_WORKFLOW_NOTIFICATION_PSML);
      // Above the limit (20 unless the maxWorkflowNotifications setting says otherwise)
      // notifications are turned off; for example 25 documents with notify on become silent.
      if (uris.size() > maxPSML && this.workflow.notify != Notify.SILENT) {
        // No notifications on large folders
        this.workflow.notify = Notify.SILENT;
        this.updateStatus(ProcessStage.Status.WARNING, "The notify parameter will be ignored as there were more than "+maxPSML+" workflows to create.");
        withWarnings = true;
      }

      // Create workflows, list pairs of URI and new XLink
      this.total = (uris.size())*2;
      this.current = 0;
      List<Long[]> created = new ArrayList<>();
      for (URI psml:uris) {
        this.updateStatus(ProcessStage.Status.INPROGRESS, "Creating workflow for URI "+psml.getDecodedPath());
        XLink xl = null;
        try {
          xl = XLinkRule.createWorkflowXLink(db, psml, author,
              this.workflow.createdate, this.workflow.status, this.workflow.priority,
              this.workflow.assignMemid, assigned, this.workflow.duedate,
              this.workflow.labels, this.workflow.content, this.workflow.contentType,
              false, wgroup, true);
          XLinkRule.sendWorkflowNotification(db, tr, psml, xl, this.workflow.notify, null);

        } catch (EmailException ex) {
          this.updateStatus(ProcessStage.Status.WARNING, "The workflow step has been added, however "+
              "it could not be emailed to other group members.");
          withWarnings = true;
        } catch (FoundationException ex) {
          this.updateStatus(ProcessStage.Status.ERROR, RuleUtils.defaultValue(ex.getMessage(), "Failed to create workflow"));
          withWarnings = true;
        }
        // An ID pair is kept only when the XLink exists, so the indexing loop below works only on
        // created workflows.
        if (xl != null)
          created.add(new Long[] { psml.getId(), xl.getId() } );
        else {
          withWarnings = true;
          this.updateStatus(ProcessStage.Status.ERROR, "Failed to create workflow");
        }
        // Aborting here rolls back only work since the last interim commit; earlier batches stay
        // committed.
        if (this.wasCancelled()) {
          // TODO delete created?
          tr.abort();
          return;
        }
        // The post-increment commits after the 1st, 1001st, 2001st URI and so on, keeping
        // transactions bounded on large folders.
        if (this.current++ % 1000 == 0)
          tr.commitAndStart();
      }

      nbcreated = created.size();

      if (this.wasCancelled()) {
        tr.abort();
        return;
      }
      // Commit changes
      tr.commitAndStart();
      this.updateStatus(ProcessStage.Status.INPROGRESS, "Adding documents to index queue.");

      // Update indexing queue
      ChangesManager changes = ChangesManager.getInstance();
      ChangesBatch batch = new ChangesBatch(batchName);
      changes.startBatch(db, batch);
      for (Long[] workflow : created) {
        URI psml = DatabaseQuery.getURIById(db, workflow[0]);

        XLink xl = DatabaseQuery.getXLinkById(db, workflow[1]);

        // Send record to indexing queue
        Collection<Group> uri_groups = DatabaseQuery.getGroupsByURIIdCol(db, psml.getId());
        // We can call modify because a workflow status is returned as part of the document
        // but we need to declare this document as modified to trigger a full reindex
        changes.modifyURI(db, batch, psml, uri_groups);
        changes.createWorkflow(db, batch, xl, uri_groups);

        this.current++;
      }
      changes.completeBatch(db, batch);
      // We could fail at any stage here - but we really don't want to. If we do, we're going
      // have gone through the hard work of creating the workflow and not updated the index.
      // We don't have an easy way to roll back this process once we've committed.

      // Commit transaction
      tr.commit();
      // Forces the progress to read as finished even if some steps were not counted.
      this.current = this.total;

    } catch (StartTransactionException e) {
      fail("Failed to start transaction");
      tr.abort();
    } catch (DatabaseException e) {
      fail("Failed to communicate with database: "+e.getMessage());
      tr.abort();
    } finally {
      // Runs on every exit, including the early returns, so the connection is always closed.
      db.close();
      db = null;

      String msg;
      if (nbcreated == 0)
        msg = "No workflows were created";
      else if (nbcreated == 1)
        msg = "1 workflow was successfully created";
      else
        msg = nbcreated+" workflows were successfully created - they will be available after indexing is complete";

      // With warnings the process is marked failed first, then completed with the same summary.
      if (withWarnings)
        this.fail(msg+" and there were some warnings and/or errors, see process logs for more details.");
      this.complete(msg+".");
    }
  }

  /**
   * Write the progress of this process.
   *
   * @param out The output writer
   */
  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

  public static class Workflow {

    private final Long authorid;

    private final String status;

    private final Date createdate;

    private final Date duedate;

    private final String priority;

    private final String[] labels;

    private final Long assignMemid;

    private final Long groupid;

    private final String content;

    private final String contentType;

    private Notify notify;

    public Workflow(Member a, Date cd, String s, Date dd, String p, Long amid, Group grp, String c, String ctype, String[] l, Notify not) {
      this.assignMemid = amid;
      // Only IDs are kept, so the thread reloads the author and group from its own database
      // connection.
      this.authorid = a==null?null:a.getId();
      this.createdate = cd;
      this.notify = not;
      this.content = c;
      this.contentType = ctype;
      this.duedate = dd;
      this.groupid = grp == null? null : grp.getId();
      this.priority = p;
      this.labels = l;
      this.status = s;
    }

  }

}
