package com.obvavik.lifecycle;

import javax.servlet.ServletContext;

/**
 * A module of ObvaVik that is set up at start, in order with the other modules, and stopped at
 * shutdown.
 */
public interface LifeCycleTask {

  /**
   * @return The name of the module, shown in the progress of the start.
   */
  String name();

  /**
   * Sets up the module; a runtime exception stops the start.
   *
   * @param context The servlet context of the web application.
   */
  void init(ServletContext context);

  /**
   * Stops the module.
   *
   * @param context The servlet context of the web application.
   */
  void stop(ServletContext context);

}
