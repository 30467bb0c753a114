package com.obvavik.base.thread;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicLong;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of the background threads of the program: the work is in {@link #process()}; the
 * thread reports its stages with {@link #updateStatus(ProcessStage.Status, String)}, which go to
 * the process log under the thread's ID as ticket, and can be asked for its progress or cancelled
 * through the {@link ProcessManager}.
 *
 * <p>A thread started by {@link ProcessManager#start(ProcessThread)} runs {@link #run()}; a
 * thread may also be run in the caller's thread after
 * {@link ProcessManager#prepareForStart(ProcessThread, boolean)}.
 */
public abstract class ProcessThread extends Thread implements UniversallyPrintable {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessThread.class);

  /** Counts the threads made since the start, to make their IDs. */
  private static final AtomicLong COUNT = new AtomicLong();

  private final String threadID;

  private final String username;

  private final Long groupID;

  private final String group;

  private volatile ProcessStage stage = new ProcessStage(ProcessStage.Status.INITIALISED, "Waiting to start");

  /** When the work started and ended, in milliseconds since the epoch; 0 until then. */
  private volatile long started, ended;

  private volatile boolean cancelled, finished, warning, error;

  private volatile String failMessage;

  /**
   * @param username The username of the member who started the thread, <code>null</code> for the
   *                 system.
   * @param name     The name of the thread, telling what it does.
   * @param group    The group the thread works on, <code>null</code> for none.
   */
  protected ProcessThread(String username, String name, Group group) {
    this(username, name, group != null ? group.getId() : Long.valueOf(-1L), group != null ? group.getName() : null);
  }

  /**
   * @param username The username of the member who started the thread, <code>null</code> for the
   *                 system.
   * @param name     The name of the thread, telling what it does.
   * @param groupID  The ID of the group the thread works on, -1 for none.
   * @param group    The name of the group, <code>null</code> for none.
   */
  protected ProcessThread(String username, String name, Long groupID, String group) {
    super(name);
    // Unique across restarts too, since the ID is the ticket of the thread in the process log
    this.threadID = Long.toString(System.currentTimeMillis(), 36) + '-' + COUNT.incrementAndGet();
    this.username = username;
    this.groupID = groupID;
    this.group = group;
    setDaemon(true);
  }

  /**
   * Does the work of the thread.
   */
  public abstract void process();

  /**
   * Runs {@link #process()}, then completes the thread if the work did not.
   */
  @Override
  public void run() {
    starting();
    try {
      process();
    } catch (RuntimeException ex) {
      LOGGER.error("Process thread {} failed", getName(), ex);
      fail("Unexpected error: " + ex.getMessage());
    } finally {
      if (!this.finished) complete("Completed");
    }
  }

  /**
   * Marks the start of the work and logs it, once.
   */
  final synchronized void starting() {
    if (this.started != 0) return;
    this.started = System.currentTimeMillis();
    ProcessManager.getInstance().getLogger().log(this, new ProcessStage(ProcessStage.Status.INPROGRESS, "Started"), XLoggable.TYPE.START);
  }

  /**
   * Records a new stage and logs it.
   *
   * @param status  The status.
   * @param message The message.
   */
  public void updateStatus(ProcessStage.Status status, String message) {
    updateStatus(status, message, true);
  }

  /**
   * Records a new stage: {@link ProcessStage.Status#FAILED} records the failure,
   * {@link ProcessStage.Status#COMPLETED} ends the thread.
   *
   * @param status  The status.
   * @param message The message.
   * @param log     Whether to write the stage to the process log.
   */
  public void updateStatus(ProcessStage.Status status, String message, boolean log) {
    ProcessStage s = new ProcessStage(status, message);
    synchronized (this) {
      switch (status) {
        case WARNING -> this.warning = true;
        case ERROR -> this.error = true;
        case FAILED -> {
          this.error = true;
          this.failMessage = message;
        }
        case COMPLETED -> {
          this.finished = true;
          this.ended = System.currentTimeMillis();
        }
        default -> { }
      }
      this.stage = s;
    }
    if (log) ProcessManager.getInstance().getLogger().log(this, s, status == ProcessStage.Status.COMPLETED ? XLoggable.TYPE.END : null);
  }

  /**
   * Records an error the work goes on past.
   *
   * @param message The error message.
   */
  public void error(String message) {
    updateStatus(ProcessStage.Status.ERROR, message);
  }

  /**
   * Records that the work failed; the thread still has to complete, and ends on this failure.
   *
   * @param message Why it failed.
   */
  public void fail(String message) {
    updateStatus(ProcessStage.Status.FAILED, message);
  }

  /**
   * Ends the thread.
   *
   * @param message The last message; a failed thread ends on its failure instead.
   */
  public void complete(String message) {
    if (this.failMessage == null) {
      updateStatus(ProcessStage.Status.COMPLETED, message);
    } else if (!this.finished) {
      this.ended = System.currentTimeMillis();
      this.finished = true;
      ProcessManager.getInstance().getLogger().log(this, this.stage, XLoggable.TYPE.END);
    }
  }

  /**
   * Asks the work to stop: {@link #process()} checks {@link #wasCancelled()}.
   */
  public void cancel() {
    this.cancelled = true;
    if (!this.finished) updateStatus(ProcessStage.Status.INPROGRESS, "Cancel requested");
  }

  /**
   * @return Whether the thread was asked to stop.
   */
  public boolean wasCancelled() {
    return this.cancelled;
  }

  /**
   * @return Whether the thread is over.
   */
  public boolean isFinished() {
    return this.finished;
  }

  /**
   * @return Whether a stage was an error or a failure.
   */
  public boolean hasError() {
    return this.error;
  }

  /**
   * @return Whether a stage was a warning.
   */
  public boolean hasWarning() {
    return this.warning;
  }

  /**
   * @return The message of the failure, <code>null</code> if the work has not failed.
   */
  public String getFailMessage() {
    return this.failMessage;
  }

  /**
   * @return The last stage reached.
   */
  public ProcessStage getCurrentStatus() {
    return this.stage;
  }

  /**
   * @return The ID of the thread, which is also its ticket in the process log.
   */
  public String getThreadID() {
    return this.threadID;
  }

  /**
   * @return The username of the member who started the thread, <code>null</code> for the system.
   */
  public String getUsername() {
    return this.username;
  }

  /**
   * @return The ID of the group of the thread, -1 for none.
   */
  public Long getGroupID() {
    return this.groupID;
  }

  /**
   * @return The name of the group of the thread, <code>null</code> for none.
   */
  public String getGroup() {
    return this.group;
  }

  /**
   * Prints the elements proper to the kind of thread, such as its progress; none by default.
   *
   * @param out The printer, inside the object of the thread.
   */
  public void writeThreadElements(OutputPrinter out) {
  }

  /**
   * Prints the thread: its ID, name, status and messages, then {@link #writeThreadElements}.
   */
  @Override
  public void print(OutputPrinter out) {
    // Read together, as updateStatus changes them, so that an ended thread shows its last stage
    ProcessStage s;
    long ended;
    synchronized (this) {
      s = this.stage;
      ended = this.ended;
    }
    out.startObject("thread");
    out.field("id", this.threadID);
    out.field("name", getName());
    out.field("username", this.username);
    if (this.group != null) {
      out.field("groupid", this.groupID.longValue());
      out.field("group", this.group);
    }
    out.field("status", s.getStatus().name().toLowerCase());
    if (this.started != 0) out.field("started", ISO8601.DATETIME.format(this.started));
    if (ended != 0) out.field("ended", ISO8601.DATETIME.format(ended));
    if (this.cancelled) out.field("cancelled", true);
    if (this.warning) out.field("warning", true);
    if (this.error) out.field("error", true);
    out.field("message", s.getMessage(), OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("failure", this.failMessage, OutputPrinter.FieldOption.XML_ELEMENT);
    writeThreadElements(out);
    out.endObject();
  }

  /**
   * Writes the thread as XML, as {@link #print(OutputPrinter)} does.
   *
   * @param xml The XML writer.
   * @throws IOException If the XML cannot be written.
   */
  public void toXML(XMLWriter xml) throws IOException {
    try {
      print(new XMLOutputPrinter(xml));
    } catch (UncheckedIOException ex) {
      throw ex.getCause();
    }
  }

}
