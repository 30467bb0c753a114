package com.obvavik.thread;

import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;

/**
 * Generator to return the daily log of the processes.
 *
 *
 */
@PublicAPI
public final class GetDailyLog extends com.obvavik.base.logback.GetDailyLog {

  /**
   * {@inheritDoc}
   */
  @Override
  public XLoggerAdaptor getLogger() {
    // Reads from the process manager's logger, so the daily log covers background processes.
    return ProcessManager.getInstance().getLogger();
  }

}
