package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;

/**
 * Locations: paths of files in the web application, starting with '/'.
 */
public final class Locations {

  private Locations() {
  }

  /**
   * @param webapp   The web application's folder
   * @param location The location (starting with '/')
   * @return The file at the location
   *
   * @throws IOException If the location leads outside the web application
   */
  public static File toFile(File webapp, String location) throws IOException {
    // The check that the location stays inside the web application is left to
    // Files.descendantFile, and its IOException passes through unchanged.
    return Files.descendantFile(webapp, location);
  }

}
