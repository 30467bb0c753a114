package com.obvavik.base.thread;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.common.xml.XMLUtils;

import java.io.IOException;

/**
 * The process log: the stages of the process threads, each under the ID of its thread as ticket.
 *
 * <p>A stage is written as <code>&lt;process status="..."&gt;message&lt;/process&gt;</code> in an
 * event of the log.
 */
public final class ProcessLogger extends XLoggerAdaptor {

  ProcessLogger() {
    // "Process" is the name of this logger.
    super("Process");
  }

  /**
   * Writes a stage of a thread: warnings at level WARN, errors and failures at level ERROR, the
   * others at level INFO.
   *
   * @param thread The thread.
   * @param stage  The stage.
   * @param type   START or END when the stage starts or ends the thread, <code>null</code> otherwise.
   */
  void log(ProcessThread thread, ProcessStage stage, XLoggable.TYPE type) {
    Entry entry = new Entry(thread, stage, type);
    // The status of the stage alone chooses the log level.
    switch (stage.getStatus()) {
      case WARNING -> warn(entry);
      case ERROR, FAILED -> error(entry);
      default -> info(entry);
    }
  }

  /** A stage of a thread, as an event of the log. */
  private record Entry(ProcessThread thread, ProcessStage stage, XLoggable.TYPE type) implements XLoggable {

    @Override
    public String getTicket() {
      // The thread ID is the ticket, so all the stages of one thread share it.
      return this.thread.getThreadID();
    }

    @Override
    public TYPE getType() {
      return this.type;
    }

    @Override
    public Long getGroupID() {
      // The group ID is given only when the thread has a group name; otherwise it is null.
      return this.thread.getGroup() != null ? this.thread.getGroupID() : null;
    }

    @Override
    public String getGroup() {
      return this.thread.getGroup();
    }

    @Override
    public String getUser() {
      return this.thread.getUsername();
    }

    @Override
    public String getTitle() {
      return this.thread.getName();
    }

    @Override
    public void toXMLLog(Appendable xml) throws IOException {
      // The status is the lower-cased enum name, so FAILED is written as status="failed".
      xml.append("<process status=\"").append(this.stage.getStatus().name().toLowerCase()).append("\">");
      // The message is escaped so that it cannot break the event's XML. With no message, the
      // element is left empty.
      if (this.stage.getMessage() != null) xml.append(XMLUtils.escapeText(this.stage.getMessage()));
      xml.append("</process>");
    }
  }

}
