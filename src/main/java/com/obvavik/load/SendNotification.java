/*
 * Builds and sends the upload notification for a loading thread, then reports the outcome to that
 * thread. The setters and addWarning configure the message, subject, labels and notify mode before
 * send is called. send opens a database and a transaction, then loads the member, the group and,
 * when the file count is within a configurable limit, each file's URI as an attachment. It emails
 * only for NORMAL or ANNOUNCE, and every failure aborts the transaction and reports through the
 * parent's fail. print reports progress as 0 or 1 out of 1.
 */
package com.obvavik.load;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The process that gets executed to generate and send notifications for the
 * import loading thread.
 *
 */
public final class SendNotification implements LoadingThreadAction {

  /**
   * Default cap on attached files, used when the global setting maxUploadNotificationAttachments
   * is absent.
   */
  private static final int MAX_UPLOAD_NOTIFICATION_ATTACHMENTS = 20;

  private final LoadingThread _parent;
  private boolean _cancelled = false;
  /**
   * send appends file-count and warning notes to this builder in place, after whatever setMessage
   * supplied.
   */
  private StringBuilder _message = new StringBuilder("The file has been uploaded.");
  private final List<String> _warnings = new ArrayList<>();
  private String _subject = "File Upload";
  private String _status = null;
  private String[] _labels = null;
  /**
   * SILENT sends no email, yet send still marks the action done and posts a status.
   */
  private Notify _notify = Notify.SILENT;
  private boolean _done = false;

  private Long _destinationFolderURIID = -1L;

  public SendNotification(LoadingThread thread) {
    this._parent = thread;
  }

  public void setDestinationFolderURIID(Long destinationFolderURIID) {
    this._destinationFolderURIID = destinationFolderURIID;
  }

  @Override
  public void cancel() {
    this._cancelled = true;

  }

  public void setMessage(String message) {
    this._message = new StringBuilder(message);
  }

  public void setLabels(String[] labels) {
    this._labels = labels;
  }

  public void setStatus(String status) {
    this._status = status;
  }

  public void setSubject(String subject) {
    // An empty subject falls back to the same default used at construction.
    this._subject = Strings.isEmpty(subject)? "File Upload" : subject;
  }

  public void setNotify(String notify) {
    this._notify = Notify.fromString(notify);
  }

  public String[] getLabels(){
    return this._labels;
  }

  @Override
  public String name() {
    return "Notification";
  }

  @Override
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    // Flipped to 1 by send only once the email step has succeeded.
    out.field("current", this._done ? 1L : 0L);
    out.field("total", 1L);
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  public void addWarning(String warning) {
    this._warnings.add(warning);
  }

  public void send(Collection<IncomingFile> files) {
    try (Database db = Database.open()){
      // A cancellation before work starts returns with no transaction begun and no failure
      // reported.
      if (this._cancelled) return;
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        Member member;
        Group grp;
        List<URI> attachments = new ArrayList<>();

        // Set message, add warnings if any and if less than X attachments
        int maxAttachments = GlobalSettings.getInt("maxUploadNotificationAttachments", MAX_UPLOAD_NOTIFICATION_ATTACHMENTS);
        // With the default cap of 20, 20 files are attached but 21 are not; the message then
        // carries the file count and only the number of warnings, not their text.
        boolean linkURIs = files.size() <= maxAttachments;
        if (!linkURIs) {
          this._message.append("\n\nThere were ").append(files.size()).append(" files which is too many to attach.");
          if (!this._warnings.isEmpty())
            this._message.append("\n\nThe upload succeeded with ").append(this._warnings.size()).append(" warnings.\n");
        }

        // Get the necessary objects
        try {
          member = DatabaseQuery.getMemberByUsername(db, this._parent.getUsername());
          grp = DatabaseQuery.getGroupById(db, this._parent.getGroupID());
          if (linkURIs) {
            for (IncomingFile file : files) {
              attachments.add(DatabaseQuery.getURIById(db, file.getUriID()));
            }
          }
        } catch (QueryFailedException e) {
          // The transaction is aborted before reporting, so the parent's fail sees no open
          // transaction.
          tr.abort();
          this._parent.fail("Failed to load database object: " + e.getMessage());
          return;
        }
        // Checked again after the queries, since loading many URIs can take long; a cancel here
        // skips the email.
        if (this._cancelled) {
          tr.abort();
          return;
        }

        // Warning text is listed in full only when attachments are linked; otherwise only the
        // count added earlier appears.
        if (!this._warnings.isEmpty() && linkURIs) {
          this._message.append("\n\nThe upload succeeded with the following warnings:\n");
          for (String warning : this._warnings) {
            this._message.append(warning).append('\n');
          }
        }

        try {
          if (this._notify == Notify.NORMAL || this._notify == Notify.ANNOUNCE) {
            Emails.sendNewURI(db, member, this._subject, this._message.toString(),
                "File Upload", this._labels, attachments, grp, this._notify == Notify.ANNOUNCE, false);
          }
          this._done = true;
          // Any mode other than NORMAL, including SILENT, is reported as "attached".
          String status = this._notify == Notify.NORMAL ?  "Notification message sent: " : "Notification message attached: ";
          String labels = Labels.labelsToCommaSeparated(this._labels);
          // Labels are appended after " - " only when the label string is not null.
          status +=this._subject + (labels != null? " - " + labels : "");
          this._parent.updateStatus(ProcessStage.Status.INPROGRESS, status);
        } catch (FoundationException ex) {
          tr.abort();
          this._parent.fail(ex.getMessage());
          return;
        }
        // Committed only after the email and status update succeed.
        tr.commit();

      } catch (Exception ex) {
        // Catches anything not handled above, including runtime errors from the email or status
        // calls.
        tr.abort();
        this._parent.fail("Failed to send notification: " + ex.getMessage());
        return;
      }
    } catch (OpenDatabaseException e) {
      // No transaction exists at this point, so there is nothing to abort.
      this._parent.fail("Failed to open the database:" + e.getMessage());
    }
  }

}
