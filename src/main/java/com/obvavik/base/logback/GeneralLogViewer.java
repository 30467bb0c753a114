package com.obvavik.base.logback;

/**
 * Shows the general log (the events of the program, <code>general</code> in the logs folder) of a
 * day, a page at a time: element <code>general-log</code>.
 */
public final class GeneralLogViewer extends LogViewer {

  /**
   * A viewer of today's general log, first page.
   */
  public GeneralLogViewer() {
    // Reads the files of the "General" log; date and page start at the LogViewer defaults.
    super(new XLoggerAdaptor("General"), "general-log");
  }

}
