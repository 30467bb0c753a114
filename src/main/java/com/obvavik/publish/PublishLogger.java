package com.obvavik.publish;

import com.obvavik.base.logback.XLoggerAdaptor;

/**
 * Provides a single shared logger for the publish log messages.
 *
 */
public final class PublishLogger extends XLoggerAdaptor {

  /**
   * The shared Logger between all the classes that are responsible for storing up
   * the publisher log.
   */
  private static PublishLogger singleton = null;

  /**
   * Enforce singleton profile.
   */
  private PublishLogger() {
    super("Publish");
  }
  /**
   * @return The shared logger
   */
  public static PublishLogger getInstance() {
    // Lazy creation without locking; two threads calling at once can each build a logger, and the
    // last one wins.
    if (singleton == null) {
      singleton = new PublishLogger();
    }
    return singleton;
  }

  public PublishResponseHandler createPublishResponseHandler(String jobID) {
    // Each handler is bound to this shared logger and to a single job ID.
    return new PublishResponseHandler(this, jobID);
  }
}
