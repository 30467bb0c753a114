package com.obvavik.base.logback;

/**
 * Shows the security log (the events of {@link SecurityLog}) of a day, a page at a time: element
 * <code>security-log</code>.
 */
public final class SecurityLogViewer extends LogViewer {

  /**
   * A viewer of today's security log, first page.
   */
  public SecurityLogViewer() {
    // Same log as SecurityLog; no filter is set here.
    super(SecurityLog.LOG, "security-log");
  }

}
