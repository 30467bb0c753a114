package com.obvavik.base.url;

import com.obvavik.db.Database;
import com.obvavik.db.model.URI;
import com.obvavik.url.URLException;

/**
 * Creates or updates an external URI from a URL and the details given for it.
 */
public interface URLCreator {

  /**
   * Sets the details to store with the URL; the ones left <code>null</code> (or <code>-1</code>
   * for the size) are taken from the URL itself.
   *
   * @param title     The title of the external URL.
   * @param desc      The description of the external URL.
   * @param type      The URL type (e.g. <code>news</code>).
   * @param mediatype The mediatype of the URL.
   * @param size      The size of the URL content, if applicable.
   * @param labels    The labels
   */
  void setDetails(String title, String desc, String type, String mediatype, long size, String[] labels);

  /**
   * Creates or updates an external URI for the URL.
   *
   * @param urlString The URL.
   * @param db        The database.
   * @param reset     Whether previous details should be reset to null.
   *
   * @return The external URI that was created (or updated).
   *
   * @throws URLException If the URL is refused or the URI cannot be stored.
   */
  URI create(String urlString, Database db, boolean reset) throws URLException;

  /**
   * @return Whether the last call to <code>create</code> found a URI with the same URL.
   */
  boolean wasExistingURI();

  /**
   * @return Whether the last call to <code>create</code> took the URI out of the archive.
   */
  boolean wasUnarchived();

}
