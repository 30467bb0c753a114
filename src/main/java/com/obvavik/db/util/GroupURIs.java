package com.obvavik.db.util;

/**
 * Group folders (group URIs), whose paths end with "/*" for everything under the folder.
 */
public final class GroupURIs {

  private GroupURIs() {
  }

  /**
   * @param path the path or URL of a group folder, for example "/ps/acme/docs/*"
   * @return the folder without the final "/*", for example "/ps/acme/docs"
   */
  public static String truncatePath(String path) {
    if (path == null) return null;
    String p = path.endsWith("*") ? path.substring(0, path.length() - 1) : path;
    return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
  }
}
