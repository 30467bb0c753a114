package com.obvavik.base.thread;

/**
 * A stage reached by a process thread: its status and the message that goes with it.
 */
public final class ProcessStage {

  /**
   * The status of a process thread at a stage.
   */
  public enum Status {

    /** The thread is ready but its work has not started. */
    INITIALISED,

    /** The work is going on. */
    INPROGRESS,

    /** Something went wrong that the work goes on past. */
    WARNING,

    /** Something failed, but the work goes on with what is left. */
    ERROR,

    /** The work failed. */
    FAILED,

    /** The work is over. */
    COMPLETED
  }

  /**
   * Never changed after creation: a thread replaces its whole stage, so a reader always gets a
   * status and the message that goes with it.
   */
  private final Status status;

  /**
   * May be null; it is then printed as it is.
   */
  private final String message;

  /**
   * @param status  The status.
   * @param message The message, may be <code>null</code>.
   */
  public ProcessStage(Status status, String message) {
    this.status = status;
    this.message = message;
  }

  /**
   * @return The status at this stage.
   */
  public Status getStatus() {
    return this.status;
  }

  /**
   * @return The message of this stage, may be <code>null</code>.
   */
  public String getMessage() {
    return this.message;
  }

}
