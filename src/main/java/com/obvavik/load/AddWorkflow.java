/*
 * Adds a workflow to each PSML document loaded by a LoadingThread and indexes the new workflow
 * links. Setters fill in the workflow's fields before addWorkflow runs, and cancel may be called
 * meanwhile from the thread that owns the action. The work runs in one database transaction: a
 * failure to load records, or any failure other than email, aborts all of it and fails the parent
 * thread, while email failures only add warnings. print reports progress as 0 or 1 of 1 until the
 * commit is reached.
 */
package com.obvavik.load;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

public final class AddWorkflow implements LoadingThreadAction {

  /**
   * Default document cap for sending notifications, used when the "maxWorkflowNotifications"
   * global setting is not set.
   */
  private static final int MAX_WORKFLOW_NOTIFICATION_PSML = 20;

  private final LoadingThread _parent;

  /**
   * Checked once before the transaction starts and again after the records are loaded; once the
   * per-document loop has begun, cancelling no longer stops it.
   */
  private boolean  _cancelled     = false;

  private String  _description  = null;

  private String  _contentType = "text/plain";

  private String  _status       = null;

  private String  _priority     = null;

  private Date    _duedate      = null;

  private Long    _assignToID   = null;

  private String[] _labels      = null;

  private Notify   _notification = Notify.SILENT;

  private boolean _done           = false;

  public AddWorkflow(LoadingThread thr) {
    _parent = thr;
  }

  @Override
  public void cancel() {
    _cancelled = true;
  }

  public void setDescription(String description) {
    _description = description;
  }

  public void setContentType(String contentType) {
    _contentType = contentType;
  }

  public void setNotification(Notify notification) {
    _notification = notification;
  }

  public void setStatus(String status) {
    _status = status;
  }

  public void setPriority(String priority) {
    _priority = priority;
  }

  public void setDueDate(Date duedate) {
    _duedate = duedate;
  }

  public void setAssignTo(Long assignto) {
    _assignToID = assignto;
  }

  public void setLabels(String[] labels) {
    _labels = labels;
  }

  @Override
  public String name() {
    return "Workflow";
  }

  @Override
  @Deprecated
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    // Shows 1 only after every document was processed and the commit is about to happen.
    out.field("current", _done? 1L : 0L);
    out.field("total", 1L);
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  public void addWorkflow(Collection<IncomingFile> files, Index indexer) {
    // Status is the one required field and is checked before any database work, so an empty string
    // fails just as null does.
    if (_status == null || _status.isEmpty()) {
      _parent.fail("Status is required to create workflow.");
      return;
    }
    try (Database db = Database.open()) {
      if (_cancelled) return;
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        Member assignto = null;
        int maxPSML = GlobalSettings.getInt("maxWorkflowNotifications", MAX_WORKFLOW_NOTIFICATION_PSML);
        List<URI> psmlURIs = new ArrayList<>();
        Member member;
        Group grp;
        try {
          for (IncomingFile f: files) {
            URI u = DatabaseQuery.getURIById(db, f.getUriID());
            psmlURIs.add(u);
          }
          // UNKNOWN falls back to SILENT. With the default cap of 20, 21 documents and a
          // non-silent notification also become silent, with a warning.
          if (Notify.UNKNOWN.equals(_notification)) {
            _notification = Notify.SILENT;
          } else if (psmlURIs.size() > maxPSML && !Notify.SILENT.equals(_notification)) {
            _notification = Notify.SILENT;
            _parent.updateStatus(ProcessStage.Status.WARNING, "Workflow is added silently as there are more than "+maxPSML+" documents.");
          }
          member = DatabaseQuery.getMemberByUsername(db, _parent.getUsername());
          grp = DatabaseQuery.getGroupById(db, _parent.getGroupID());
          // An ID of 0 means no assignee, so no member is loaded, yet the raw ID is still passed
          // to createWorkflowXLink.
          if (_assignToID != null && !Long.valueOf(0).equals(_assignToID)) {
            assignto = DatabaseQuery.getMemberById(db, _assignToID);
          }
        } catch (QueryFailedException e) {
          tr.abort();
          _parent.fail("Failed to load database object: "+e.getMessage());
          return;
        }
        if (_cancelled) {
          tr.abort();
          return;
        }
        // One timestamp is shared by every workflow created in this run.
        Date created = new Date();
        for (URI uri: psmlURIs) {
          try {
            XLink xl = XLinkRule.createWorkflowXLink(db, uri, member, created, _status,
                _priority, _assignToID, assignto, _duedate, _labels, _description, _contentType,
                false, grp, false);
            if (xl != null) {
              // Only a created link is indexed; a null link skips indexing but still goes on to
              // the notification call.
              indexer.addWorkflow(uri.getId(), xl.getId());
            }
            XLinkRule.sendWorkflowNotification(db, tr, uri, xl, _notification, null);
          } catch (EmailException ex) {
            // An email failure only warns, and the workflow stays in the transaction.
            _parent.updateStatus(ProcessStage.Status.WARNING, ex.getMessage());
          } catch (FoundationException ex) {
            // Any other failure aborts the whole transaction, undoing workflows already added, and
            // fails the load.
            tr.abort();
            _parent.fail("Failed to create workflow: "+ex.getMessage());
            return;
          }
          _parent.updateStatus(ProcessStage.Status.INPROGRESS, "Workflow added ("+_notification+") to PSML document "+uri.getId());
        }
        _done = true;
        // Commit comes last so all documents get their workflow or none do.
        tr.commit();
      } catch (DatabaseException ex) {
        tr.abort();
        _parent.fail("Failed to send notification: "+ex.getMessage());
        return;
      }
    } catch (OpenDatabaseException e) {
      _parent.fail("Failed to open the database:"+e.getMessage());
    }
  }

}
