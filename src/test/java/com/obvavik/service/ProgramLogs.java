package com.obvavik.service;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import com.obvavik.base.logback.XLogConfigurator;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.slf4j.LoggerFactory;

/**
 * The program's logging (logback-obvavik.xml, writing the logs its jobs read) for the tests of a
 * class, on the test server's web application; the tests' own logging again after them.
 */
public final class ProgramLogs implements BeforeAllCallback, AfterAllCallback {

  @Override
  public void beforeAll(ExtensionContext context) throws Exception {
    TestServer.webapp();
    XLogConfigurator.reload("logback-obvavik.xml");
  }

  @Override
  public void afterAll(ExtensionContext context) throws JoranException {
    defaultLogging();
  }

  /**
   * Goes back to the tests' own logging.
   *
   * @throws JoranException If it cannot be configured.
   */
  public static void defaultLogging() throws JoranException {
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    context.reset();
    new ContextInitializer(context).autoConfig();
  }
}
