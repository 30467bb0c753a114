package com.obvavik.base.rule;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the content of a URI and what is known about it; closing it releases the content.
 */
public interface URIFetcher extends Closeable {

  /**
   * @return Whether the content comes from a cached copy rather than from its source.
   */
  boolean getCachedAccess();

  /**
   * @return The content; the same stream on each call, closed by {@link #close()}.
   * @throws IOException If it cannot be read.
   */
  InputStream getContent() throws IOException;

  /**
   * @return The file holding the content, <code>null</code> if there is none.
   */
  File getFile();

  /**
   * @return The length of the content in bytes.
   */
  long getContentLength();

  /**
   * @return The media type of the content.
   */
  String getContentType();

  /**
   * @return When the content last changed, in milliseconds since the epoch.
   */
  long getLastModified();

  /**
   * @return Whether the content was found.
   */
  URIFetcherStatus getStatus();

  /**
   * @return Why the content was not found, <code>null</code> if it was.
   */
  String getStatusMessage();

  /**
   * @return The address of the URI, <code>null</code> if the content has none.
   */
  String getURIString();

}
