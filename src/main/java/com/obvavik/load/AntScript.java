package com.obvavik.load;

import com.obvavik.base.security.AntiCSRFToken;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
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
import com.obvavik.publish.PublishLogMessage;
import com.obvavik.publish.Publisher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A loader action that runs a ObvaVik ANT script on an incoming file.
 */
public final class AntScript implements LoadingThreadAction {
	private static final long DEFAULT_STATUS_CHECK_DELAY = 4000;
  private final ProcessThread parent;

  private final String sourceProject;
  private final String sourceDoctype;

  /**
   * Name of the ANT target to run.
   */
  private final String target;

  /**
   * Path to the file being processed.
   */
  private final IncomingFile toProcess;

  private final String jsessionid;
  private final String userToken;

  /**
   * Map of parameters used in the Ant script.
   */
	private final Map<String, String> params = new HashMap<>();

  /**
   * Time to wait before checking for the action status.
   */
	private long statusCheckDelay = DEFAULT_STATUS_CHECK_DELAY;

  /**
   * ID for the current process
   */
  private String currentProcessID = null;

	/**
  	 * Path on publisher
     */
	private String finalPublisherPath = null;

  /**
   * Path to preview
   */
  private String finalPreviewPath = null;
  /**
   * Path to working folder
   */
  private String downloadWorkingLink = null;

  /**
   * Progress indicator
   */
  private int progress = 0;

  /**
   * Current target
   */
  private String currentTarget = null;

  /**
   * If the action is confirmed
   */
  private boolean confirmed = false;
  /**
   * If the action is cancelled
   */
  private boolean cancelled = false;

  public AntScript(ProcessThread parentThread, String projectName, String documentType,
		  String targetName, String sessionId, String token, IncomingFile file) {
    this.parent = parentThread;
    this.target = targetName;
    this.jsessionid = sessionId;
    this.userToken = token;
    this.toProcess = file;
    this.sourceProject = projectName;
    this.sourceDoctype = documentType;

  }

  /**
   * @param isConfirmed If the action is confirmed
   */
  public void setConfirmed(boolean isConfirmed) {
    this.confirmed = isConfirmed;
  }

  /**
   * Mostly useful for testing purpose.
   * @param delay The time to wait before checking for the action status.
   */
	public void setStatusCheckDelay(long delay) {
		this.statusCheckDelay = delay;
	}

  /**
   *
   * @return The file which was processed by this Ant script
   */
  public IncomingFile getProcessedFile() {
    return toProcess;
  }

  /**
   *
   * @param name  parameter name
   * @param value parameter value
   */
  public void addParam(String name, String value) {
    this.params.put(name, value);
  }

  /**
   *
   * @return the process name
   */
  @Override
  public String name() {
    return "Script";
  }

  /**
   * @param xml Writer
   */
  @Override
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    out.field("progress", this.progress);
    if (this.currentTarget != null) {
      out.field("target", this.currentTarget);
    }
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
	    // Only one of the two paths is written; a preview path hides any publisher path.
	    if (finalPreviewPath != null) {
	        out.field("previewpath", finalPreviewPath, OutputPrinter.FieldOption.XML_ELEMENT);
        } else if (finalPublisherPath != null) {
        	out.field("publisherpath", finalPublisherPath, OutputPrinter.FieldOption.XML_ELEMENT);
        }
	    if (downloadWorkingLink != null) {
	    	out.field("downloadworkinglink", downloadWorkingLink, OutputPrinter.FieldOption.XML_ELEMENT);
        }
    out.endObject();
  }

  @Override
  public void cancel() {
    // With no job id the script either has not started or has already ended, so only the flag is
    // set.
    if (this.currentProcessID != null) {
    	Publisher publisher = new Publisher(Publisher.PublisherAction.CANCEL);
      	publisher.setProcessID(this.currentProcessID);
      	try {
      		publisher.run();
      	} catch (IOException e) {
      		this.parent.updateStatus(ProcessStage.Status.WARNING, "Failed to cancel script: " +e.getLocalizedMessage());
      	}
    }
    // Set even when the cancel request fails, so run() and process() stop at their next check and
    // no commit happens.
    this.cancelled = true;
  }

  /**
   * Runs the ObvaVik ant script to process the file and blocks until processing is complete.
   */
  @Override
  public void run() {
    try (Database db = Database.open()) {
      // Checked before any query so an action cancelled before it started never touches the
      // database.
      if (this.cancelled) return;
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        Group group;
        try {
          group = DatabaseQuery.getGroupById(db, this.parent.getGroupID());
        } catch (QueryFailedException e) {
          tr.abort();
          this.parent.fail("Failed to load group with name "+ this.parent.getGroupID() +": "+ e.getMessage());
          return;

        }
        // Returns without aborting the transaction; the try-with-resources still closes the
        // database.
        if (group == null) {
          this.parent.fail("Could not find group with name "+ this.parent.getGroupID() +": ");
          return;
        }
        Member mem;
        try {
          mem = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());
        } catch (QueryFailedException e) {
          tr.abort();
          this.parent.fail("Failed to load member with username "+ this.parent.getUsername() +": "+ e.getMessage());
          return;

        }
        if (mem == null) {
          this.parent.fail("Could not find member with username "+ this.parent.getUsername());
          return;
        }
        process(group, mem);
        // don't commit if cancelled
        if (!this.cancelled) {
          tr.commit();
        }
      } catch (DatabaseException ex) {
        tr.abort();
        this.parent.fail("Failed to run ANT target "+ this.target +": "+ ex.getMessage());
      }
    } catch (OpenDatabaseException e) {
      this.parent.fail("Failed to open the database:"+e.getMessage());
    }
  }

  /**
   * Runs the ObvaVik ant script to process the file and blocks until processing is complete.
   * @param group The group the file is loaded into
   * @param mem   The member running the script
   */
  private void process(Group group, Member mem) {
    Publisher publisher = new Publisher(Publisher.PublisherAction.PUBLISH);
    publisher.setActionType("upload");
    publisher.setConfigProjectName(this.sourceProject);
    publisher.setSourceDocumentType(this.sourceDoctype);
    publisher.setSourceType("document");
    String format = this.toProcess.getAttribute("format");
    if (format != null) {
      publisher.setParameter("style-format", format);
    }
    // Set credentials
    publisher.setJsessionid(this.jsessionid);
    publisher.setUsername(this.parent.getUsername());
    publisher.setUserID(mem.getId().toString());
    publisher.setUserFirstname(mem.getFirstName());
    publisher.setUserSurname(mem.getSurname());
    publisher.setUserToken(this.userToken);
    // The CSRF token is derived from the same session id passed just above, so both must come from
    // the same session.
    publisher.setAntiCSRFToken(AntiCSRFToken.generateToken(this.jsessionid));
    // Set group
    publisher.setGroup(group);
    setFileToProcess(publisher, this.toProcess);
    // Set target
    publisher.setTarget(this.target);
    // Set any parameters
    for (String paramname : this.params.keySet()) {
    	String name = "ps-param-"+paramname;
    	if ("ps-log-level".equals(paramname)) {
    		name = "log-level";
    	} else if ("ps-download-working".equals(paramname)) {
    		name = "download-working";
    	}
	    publisher.setParameter(name, this.params.get(paramname));
    }
	// Start time in epoch milliseconds, set after user parameters so a user parameter cannot
	// replace it.
	publisher.setParameter("ps-started", String.valueOf(System.currentTimeMillis()));
    // Last cancellation check before the job is started; after this only cancel() can stop it.
    if (this.cancelled) return;
    // Run task
    this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "Running script on document "+ this.toProcess.getPath() +"...");
    try {
      publisher.run();
    } catch (IOException e) {
      this.parent.fail("Failed to start ANT Script: "+ e.getLocalizedMessage());
      return;
    }
    Stack<PublishLogMessage> msgs = publisher.getPublishMessages();
    // Test for immediate errors
	if (handleMessages(msgs)) {
		return;
	}
    // Otherwise, get the processID for the result
    this.currentProcessID = msgs.isEmpty() ? null : msgs.peek().getJobid();
    if (this.currentProcessID == null) {
      return;
    }
    // Go into the loop to check the logs regularly
    while (true) {
      publisher = new Publisher(Publisher.PublisherAction.CHECK);
      // Preview threads check under "upload-preview" while the initial publish always used
      // "upload".
      publisher.setActionType(this.parent instanceof PreviewThread ? "upload-preview" : "upload");
      publisher.setConfigProjectName(this.sourceProject);
      publisher.setSourceDocumentType(this.sourceDoctype);
      publisher.setProcessID(this.currentProcessID);
      try {
        publisher.run();
      } catch (IOException e) {
        this.parent.fail("Failed to check status: "+ e.getLocalizedMessage());
        this.currentProcessID = null;
        return;
      }
      // Test for errors and completion
      if (handleMessages(publisher.getPublishMessages())) {
        return;
      }
      try {
		Thread.sleep(this.statusCheckDelay);
      } catch (InterruptedException e) {
        // if we have been interrupted, return
        return;
      }
    }
  }

  /**
   *
   * @param msgs Messages returned by the publisher
   * @return true if the messages indicate the process has ended (completed, failed or cancelled)
   */
  private boolean handleMessages(Stack<PublishLogMessage> msgs) {
    if (msgs == null) return true;
    for (PublishLogMessage msg : msgs) {
      // Overwritten by every message, so the shown target is that of the last message processed,
      // possibly null.
      this.currentTarget = msg.getTarget();
      String type = msg.getEventType();
      // ongoing process messages
      if ("in-progress".equals(type) || "info".equals(type) || "warn".equals(type) || "debug".equals(type)) {
        // update progress bar if present and if the action is in progress
        if ("in-progress".equals(type) && msg.getProgress() != null) {
          try {
            // A progress value that is not an integer leaves the previous progress unchanged.
            this.progress = Integer.parseInt(msg.getProgress());
          } catch (NumberFormatException ex) {
            // do nothing
          }
        }
        // update status
        String content = msg.getContent();
        if (content != null && content.trim().length() > 0) {
          content = content.trim();
          // Content wrapped exactly in one of these tags is captured as a path rather than shown
          // as status, e.g. "<previewPath>a/b.html</previewPath>" stores "a/b.html".
          if (content.startsWith("<previewPath>") && content.endsWith("</previewPath>")) {
	          this.finalPreviewPath = content.substring("<previewPath>".length(), content.length() - "</previewPath>".length());
          } else if (content.startsWith("<publisherPath>") && content.endsWith("</publisherPath>")) {
	          this.finalPublisherPath = content.substring("<publisherPath>".length(), content.length() - "</publisherPath>".length());
          } else if (content.startsWith("<downloadWorkingLink>") && content.endsWith("</downloadWorkingLink>")) {
	          this.downloadWorkingLink = content.substring("<downloadWorkingLink>".length(), content.length() - "</downloadWorkingLink>".length());
          } else {
          	//only update if it's not a special message
	        if ("warn".equals(type)) {
	          this.parent.updateStatus(ProcessStage.Status.WARNING, content);
	        } else {
                this.parent.updateStatus(ProcessStage.Status.INPROGRESS, content);
	        }
	      }
      } else {
        // Messages with empty content still refresh the status; the false argument is passed
        // through to the parent unchanged.
        this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "In progress", false);
	    }
      // test for ending
      } else if ("complete".equals(type)) {
        this.currentProcessID = null;
        return true;
      } else if ("error".equals(type)) {
        this.parent.fail(msg.getContent());
        this.currentProcessID = null;
        return true;
      } else if ("cancel".equals(type)) {
        this.parent.updateStatus(ProcessStage.Status.INPROGRESS, msg.getContent());
        this.currentProcessID = null;
        return true;
      }
    }
    return false;
  }

  /**
   * Splits the upload path into parameters; for "docs/a.b.xml" the folder is "docs", the filename
   * "a.b.xml", the name without extension "a.b" and the extension "xml". With no slash the folder
   * is empty, and with no dot the extension is empty.
   */
  private void setFileToProcess(Publisher publisher, IncomingFile incoming) {
    // Sent as the string "true" or "false"; must be set before run() to take effect.
    publisher.setParameter("ps-uploadConfirmed", String.valueOf(this.confirmed));
    String path = incoming.getPath();
    publisher.setParameter("ps-uploadPath", path);
    // directory
    int lastSeparator = path.lastIndexOf('/');
    publisher.setParameter("ps-uploadFolder", lastSeparator == -1? "" : path.substring(0, lastSeparator));
    // full filename
    String filename = path.substring(lastSeparator+ 1);
    publisher.setParameter("ps-uploadFilename", filename);
    // filename without extension
    int dot = filename.lastIndexOf('.');
    publisher.setParameter("ps-uploadFilenameNoExt", dot == -1? filename : filename.substring(0, dot));
    // extension
    publisher.setParameter("ps-uploadExtension", dot == -1? "" : filename.substring(dot + 1));
  }
}
