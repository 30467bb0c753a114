package com.obvavik.publish;

import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.base.util.PublicAPI;

/**
 * Extends the existing method to provide access to the publish API log.
 *
 */
@PublicAPI
public final class GetDailyLog extends com.obvavik.base.logback.GetDailyLog {
  /**
   * Points the inherited daily log generator at the publish log instead of the default one.
   */
  public XLoggerAdaptor getLogger() {
    return PublishLogger.getInstance();
  }
}
