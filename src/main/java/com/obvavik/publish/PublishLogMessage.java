package com.obvavik.publish;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.model.Group;

import java.io.IOException;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * An object that represents a Log Message.
 *
 */
public final class PublishLogMessage implements XMLWritable, XLoggable {

  /**
   * The type of event this message relates to
   */
  private final String _type;

  /**
   * The target this message relates to.
   */
  private final String _target;

  /**
   * The job identifier.
   */
  private final String _jobid;

  /**
   * The user group this message relates to.
   */
  private final String _groupid;

  /**
   * The user group name this message relates to.
   */
  private final String _group;

  /**
   * The user this message relates to.
   */
  private String _username = null;

  /**
   * The req started date in ms since epoch.
   */
  private long _started = -1;

  /**
   * The URI path of the target.
   */
  private String _uripath = null;

  /**
   * The progress within the publishing job.
   */
  private String _progress = null;

  /**
   * The content of the message.
   */
  private String _content;

  /**
   * Stack trace last error exception.
   */
  private String _stacktrace = null;

  /**
   * The title;
   */
  private String _title = null;

  /**
   * Create a new status message for the specified job and group.
   *
   * @param type     The type of event.
   * @param target   The target name.
   * @param jobid    The job id this message is related to.
   * @param gpid     The group ID.
   * @param group    The group this message is related to.
   */
  @Deprecated
  public PublishLogMessage(String type,
                           String target,
                           String jobid,
                           String gpid,
                           String group) {
    this._jobid    = jobid;
    // The group ID is kept as a string, so getGroupID parses it back and throws
    // NumberFormatException if the value is not numeric.
    this._groupid  = gpid != null? gpid.toString() : null;
    this._group    = group;
    this._target   = target;
    this._type     = type;
  }

  /**
   * Create a new status message for the specified job and group.
   *
   * @param type     The type of event.
   * @param target   The target name.
   * @param jobid    The job id this message is related to.
   * @param group    The group this message is related to.
   */
  private PublishLogMessage(String type,
                            String target,
                            String jobid,
                            Group group) {
    this._jobid    = jobid;
    // Group ID and name are taken from the group; both are null when there is no group.
    this._groupid  = group != null? group.getId().toString() : null;
    this._group    = group != null? group.getName() : null;
    this._target   = target;
    this._type     = type;
  }

  public String getProgress() {
    return this._progress;
  }

  /**
   * @param content The content (normally text) of the message.
   */
  public void setContent(String content) {
    this._content = content;
  }

  /**
   * @return The content.
   */
  public String getContent() {
    return _content;
  }

  public String getJobid() {
    return _jobid;
  }

  public Long getGroupID() {
    // Turns the stored string back into a Long; null when there is no group.
    return _groupid != null? Long.valueOf(_groupid) : null;
  }

  public String getUsername() {
    return this._username;
  }

  public long getStarted() {
    return this._started;
  }

  public String getTarget() {
    return this._target;
  }

  public String getEventType() {
    return this._type;
  }

  public String getUripath() {
    return this._uripath;
  }

  /**
   * @param trace The stacktrace linked to the current exception.
   */
  public void setStacktrace(String trace) {
    this._stacktrace = trace;
  }

  /**
   * @return the stacktrace, which may be null.
   */
  public String getStacktrace() {
    return this._stacktrace;
  }

  /**
   * @param title Title to add to the message.
   */
  public void setTitle(String title) {
    _title = title;
  };

  // Accessors
  // =========

  /**
   * @param uripath
   */
  public void setURIPath(String uripath) {
    this._uripath = uripath;
  }

  /**.
   * @param username
   */
  public void setUser(String username) {
    this._username = username;
  }

  /**.
   * @param started
   */
  public void setStarted(long started) {
    this._started = started;
  }

  /**.
   * @param progress
   */
  public void setProgress(String progress) {
    this._progress = progress;
  }

  /**
   * @return ("group")
   */
  @Override
  public String getGroup() {
    // For the logging interface, the group is the group name, not the ID.
    return this._group;
  }

  /**
   * @return ("jobid")
   */
  @Override
  public String getTicket() {
    // For the logging interface, the ticket is the job ID.
    return this._jobid;
  }

  /**
   * @return ("user")
   */
  @Override
  public String getUser() {
    return this._username;
  }

  /**
   * @return _title.
   */
  @Override
  public String getTitle() {
    return this._title;
  }

  /**
   * @return Event type for this message. Can be {@link TYPE#END} or
   * {@link TYPE#START}, never a {@link TYPE#PING}.
   */
  @Override
  public TYPE getType() {
    // Only start, complete, fail and cancel give a type; any other value, such as error, returns
    // null, and PING is never returned.
    return "start".equals(this._type) ? TYPE.START
        : "complete".equals(this._type) || "fail".equals(this._type) || "cancel".equals(this._type) ? TYPE.END
            : null;
  }

  // Conversion
  // ==========

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("publish");
    // A cancel is reported with the type "warning"; every other type is written as it is.
    if (this._type != null)     xml.element("type", this._type.equals("cancel") ? "warning" : this._type);
    if (this._groupid != null)   xml.element("groupid", this._groupid);
    if (this._jobid != null)   xml.element("jobid", this._jobid);
    if (this._username != null) xml.element("username", this._username);
    // -1 means the start time was never set, so the element is left out.
    if (this._started != -1)    xml.element("started", String.valueOf(this._started));
    if (this._uripath != null)  xml.element("uripath", this._uripath);
    if (this._target != null)  xml.element("target", this._target);
    if (this._content != null) {
      xml.openElement("message");
      // The content is written as raw XML, so it has to be well formed or the document will be
      // broken.
      xml.writeXML(this._content);
      xml.closeElement();
    }
    if (this._stacktrace != null) xml.element("stacktrace", this._stacktrace);
    xml.closeElement();
  }

  public String toXML() {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      this.toXML(xml);
    } catch (IOException ex) {
      // With a string writer an IOException is not expected, so it is wrapped as unchecked.
      throw new UnforeseenException(ex);
    }
    return xml.toString();
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder();
    // Gives a one-line summary such as "[start] text ( J:abc G:12 S:1700000000000)", with the
    // stack trace on the next lines.
    if (this._type != null) out.append('[').append(this._type).append(']');
    if (this._content != null) out.append(' ').append(this._content);
    out.append(" (");
    if (this._jobid != null)  out.append(" J:").append(this._jobid);
    if (this._groupid != null) out.append(" G:").append(this._groupid);
    if (this._username != null)  out.append(" U:").append(this._username);
    if (this._started != -1)   out.append(" S:").append(this._started);
    if (this._target != null)  out.append(" T:").append(this._target);
    if (this._uripath != null)  out.append(" P:").append(this._uripath);
    out.append(')');
    if (this._stacktrace != null) out.append('\n').append(this._stacktrace);
    return out.toString();
  }

  public void toXMLLog(Appendable xml) throws IOException {
    xml.append("<publish");
    // Same cancel to "warning" mapping as toXML. This compact form leaves out the job, group and
    // user.
    if (this._type  != null) attribute(xml, "type",  _type.equals("cancel") ? "warning" : _type);
    if (this._uripath  != null) attribute(xml, "uripath",  _uripath);
    if (this._started != -1) attribute(xml, "started", String.valueOf(_started));
    if (this._target  != null) attribute(xml, "target",  _target);
    xml.append('>');
    if (this._content != null) {
      // The content is added unescaped, as raw XML like in toXML; the stack trace, though, is
      // escaped.
      xml.append("<message>").append(_content).append("</message>");
    }
    if (this._stacktrace != null) {
      xml.append("<stacktrace>").append(XMLUtils.escapeText(_stacktrace)).append("</stacktrace>");
    }
    xml.append("</publish>");
  }

  /**
   * Static factory method creating a message for the specified group.
   */
  public static PublishLogMessage newInstance(String label, String target, String jobid, Group group) {
    return new PublishLogMessage(label, target, jobid, group);
  }

  // Private helpers
  // ===============

  private static void attribute(Appendable xml, String name, String value) throws IOException {
    // Values are escaped for attributes, so quotes and ampersands in paths or targets keep the
    // output well formed.
    xml.append(' ');
    xml.append(name).append('=').append('"');
    xml.append(XMLUtils.escapeAttValue(value));
    xml.append('"');
  }
}
