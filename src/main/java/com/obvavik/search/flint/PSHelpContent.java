package com.obvavik.search.flint;

import com.obvavik.common.properties.Settings;

import java.io.File;

/**
 * The built-in help: PSML files under <code>weborganic/help</code> in the web application, indexed
 * in the help index by their path in that folder.
 */
public final class PSHelpContent {

  /** The folder of the help files. */
  public static final File CONTENT_ROOT = new File(Settings.getContextPath(), "weborganic" + File.separator + "help");

  /**
   * This class only holds the help folder constant, so it cannot be created.
   */
  private PSHelpContent() {
  }

}
