package com.obvavik.base.logback;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * A named XML log: its events go to the logger <code>com.obvavik.</code><i>name</i>, which the
 * logging configuration sends to the file <i>name</i><code>.xlog</code> in the folder <i>name</i>
 * of the logs folder (names in lower case), rolled over every day as
 * <i>name</i><code>-</code><i>date</i><code>.0.xlog</code>.
 */
public class XLoggerAdaptor {

  /** Marks events that are written nowhere but let the file roll over. */
  private static final Marker SILENT = MarkerFactory.getMarker("silent");

  /** The names of the loggers of the XML logs made so far. */
  private static final Set<String> LOGGERS = ConcurrentHashMap.newKeySet();

  private final String name;

  private final Logger logger;

  /**
   * @param name The name of the log, for example "Publish".
   */
  public XLoggerAdaptor(String name) {
    // The name is lower-cased once here, so "Publish" gives the logger com.obvavik.publish, the
    // folder publish and the file publish.xlog.
    this.name = name.toLowerCase();
    String loggerName = "com.obvavik." + this.name;
    this.logger = LoggerFactory.getLogger(loggerName);
    // Recorded so that ensureRollover reaches every log made in this process. It is a set, so
    // making the same log twice adds one name.
    LOGGERS.add(loggerName);
  }

  /**
   * @return The folder of the log files and of their daily summaries.
   */
  public File getDirectory() {
    return new File(XLogConfigurator.getLogsFolder(), this.name);
  }

  /**
   * @return The name of the file of today's events, for example "publish.xlog".
   */
  public String getLogFileName() {
    return this.name + ".xlog";
  }

  /**
   * @return The logger the events of this log go to.
   */
  final Logger logger() {
    return this.logger;
  }

  /**
   * @param event The event to log at level INFO.
   */
  public void info(XLoggable event) {
    // The event is passed as the argument of "{}" rather than turned into text here, so the
    // logging event keeps the object itself.
    this.logger.info("{}", event);
  }

  /**
   * @param event The event to log at level WARN.
   */
  public void warn(XLoggable event) {
    this.logger.warn("{}", event);
  }

  /**
   * @param event The event to log at level ERROR.
   */
  public void error(XLoggable event) {
    this.logger.error("{}", event);
  }

  /**
   * Makes the files of the XML logs roll over if a day has passed since their last event, so
   * that past days are in files named by their date.
   */
  public static void ensureRollover() {
    for (String name : LOGGERS) {
      // Sends one marked event to each log made so far. Logs not made since start-up are not
      // rolled over by this call.
      LoggerFactory.getLogger(name).info(SILENT, "rollover");
    }
  }

}
