package com.obvavik.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the Schematron files (".sch") of a folder.
 */
public final class SchematronFileFilter implements FileFilter {

  private static final SchematronFileFilter INSTANCE = new SchematronFileFilter();

  private SchematronFileFilter() {
  }

  /**
   * @return The shared filter
   */
  public static SchematronFileFilter getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean accept(File file) {
    // The extension test ignores case, so "rules.SCH" passes; folders are rejected even when named
    // "x.sch".
    return file.isFile() && file.getName().toLowerCase().endsWith(".sch");
  }

}
