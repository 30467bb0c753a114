package com.obvavik.base.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.net.URL;

import org.slf4j.LoggerFactory;

/**
 * Configures logback from a configuration on the class path, in which <code>${logs}</code> is
 * the logs folder of the web application, <code>WEB-INF/state/logs</code>.
 */
public final class XLogConfigurator {

  private XLogConfigurator() {
  }

  /**
   * @return The folder of the logs, <code>WEB-INF/state/logs</code> in the web application.
   */
  public static File getLogsFolder() {
    // Relative to the context path given by Settings, not to the working directory.
    return new File(Settings.getContextPath(), "WEB-INF" + File.separator + "state" + File.separator + "logs");
  }

  /**
   * Replaces the logging configuration with the one in a resource at the root of the class path.
   *
   * @param name The name of the resource, for example "logback-obvavik.xml".
   * @throws IllegalStateException If there is no such resource or it is not a valid configuration.
   */
  public static void reload(String name) {
    // The leading slash resolves the name from the root of the class path rather than from this
    // package.
    URL config = XLogConfigurator.class.getResource("/" + name);
    if (config == null) throw new IllegalStateException("No logging configuration " + name);
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    // reset() drops all appenders, filters and context properties. The "logs" property must
    // therefore be put after it and before doConfigure, so that ${logs} resolves.
    context.reset();
    context.putProperty("logs", getLogsFolder().getAbsolutePath());
    JoranConfigurator joran = new JoranConfigurator();
    joran.setContext(context);
    try {
      joran.doConfigure(config);
    } catch (JoranException ex) {
      throw new IllegalStateException("Invalid logging configuration " + name, ex);
    } finally {
      // Runs whether configuration succeeded or failed, and prints the status only when there are
      // errors or warnings.
      StatusPrinter.printInCaseOfErrorsOrWarnings(context);
    }
  }

}
