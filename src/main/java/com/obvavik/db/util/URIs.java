package com.obvavik.db.util;

import com.obvavik.db.model.URI;

/**
 * URIs: documents, folders and external URLs.
 */
public final class URIs {

  private URIs() {
  }

  /**
   * @param uri a URI
   * @return whether it is an external URL
   */
  public static boolean isExternal(URI uri) {
    // Null counts as not external.
    return uri != null && uri.getExternal();
  }

  /**
   * @param uri a URI
   * @return whether it is indexed as a URL: an external URL, not a folder, not archived
   */
  public static boolean canBeIndexedAsURL(URI uri) {
    return isExternal(uri) && !uri.isFolder() && !uri.isArchived();
  }

  /**
   * @param uri a URI
   * @return its address, for example "https://example.org/docs/a.html" (default ports left out)
   */
  public static String getURIString(URI uri) {
    String scheme = uri.getScheme();
    Integer port = uri.getPort();
    boolean standard = port == null || port.intValue() <= 0 || ("http".equals(scheme) && port.intValue() == 80)
        || ("https".equals(scheme) && port.intValue() == 443);
    return scheme + "://" + uri.getHost().getName() + (standard ? "" : ":" + port) + (uri.getPath() == null ? "" : uri.getPath());
  }

  /**
   * @param path the path of a URL on this server
   * @return whether it is the path of a PSML source document
   */
  public static boolean matchesPSSourcePath(String path) {
    // Case-insensitive, so "/a/B.PSML" matches.
    return path != null && path.toLowerCase().endsWith(".psml");
  }
}
