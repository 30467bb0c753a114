package com.obvavik.publish;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.util.ISO8601;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A running publication job.
 *
 */
public final class PublishJobDetails implements XMLWritable, UniversallyPrintable {

  /**
   * The Job ID.
   */
  private final String _id;

  /**
   * The name of the target folder for this job.
   */
  private final String _uriPath;

  /**
   * The user that started this job.
   */
  private final String _username;

  /**
   * The group for the user.
   */
  private final String _groupname;

  /**
   * Start date for this job.
   */
  private final long _started;

  /**
   * Current message. May be null.
   */
  private String currentMessage = null;

  /**
   * Current status. May be null.
   */
  private String currentStatus = null;

  /**
   *
   * @param id           The ID.
   * @param started      The start date in ms since epoch.
   * @param uriPath      Name of the target folder for this job.
   * @param username     The user that started this job.
   * @param groupname    The group for the user.
   */
  public PublishJobDetails(String id, long started, String uriPath,
      String username, String groupname) {
    // The identity fields are final; only the message and status change while the job runs.
    this._id = id;
    this._started = started;
    this._uriPath = uriPath;
    this._username = username;
    this._groupname = groupname;
  }

  /**
   * Set the message.
   * @param mesg  The message for this job.
   */
  public void setCurrentMessage(String mesg) {
    this.currentMessage = mesg;

  }

  /**
   * Set the status.
   * @param stat  The status for this job.
   */
  public void setCurrentStatus(String stat) {
    this.currentStatus = stat;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("job");
    xml.attribute("id", this._id);
    xml.attribute("username", this._username);
    xml.attribute("group", this._groupname);
    // The start time is a count of milliseconds since the epoch, written in ISO 8601 form.
    xml.attribute("started", ISO8601.DATETIME.format(this._started));
    xml.attribute("path", this._uriPath);
    // Message and status are written only when set, so a new job shows neither attribute.
    if (this.currentMessage != null)
      xml.attribute("message", this.currentMessage);
    if (this.currentStatus != null)
      xml.attribute("status", this.currentStatus);
    xml.closeElement();
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("job");
    out.field("id", this._id);
    out.field("username", this._username);
    out.field("group", this._groupname);
    // Same fields as toXML, so XML and JSON stay in step.
    out.field("started", ISO8601.DATETIME.format(this._started));
    out.field("path", this._uriPath);
    if (this.currentMessage != null)
      out.field("message", this.currentMessage);
    if (this.currentStatus != null)
      out.field("status", this.currentStatus);
    out.endObject();
  }

  public String id() {
    return this._id;
  }

  /**
   * Only these four status values count as finished. Any other value, or null, means the job is
   * still running, and PublishJobs keeps it.
   */
  public boolean isCompleted() {
    return "complete".equals(this.currentStatus) || "cancel".equals(this.currentStatus) || "error".equals(this.currentStatus) || "fail".equals(this.currentStatus);
  }

  public String getStatus() {
    return this.currentStatus;
  }

  public String getUsername() {
    return this._username;
  }

  public String getGroup() {
    return this._groupname;
  }
}
