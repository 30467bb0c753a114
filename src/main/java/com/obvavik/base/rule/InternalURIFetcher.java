package com.obvavik.base.rule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import com.obvavik.base.document.URIException;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

/**
 * Reads the content of a document of this server: the file at the path of its URI in the web
 * application (the documents folder, {@link com.obvavik.common.properties.Settings#getDocumentPath()},
 * holds the paths under the site prefix).
 */
public final class InternalURIFetcher implements URIFetcher {

  /** The URI's type and string, kept while its database is open (it may be closed when they are read). */
  private final String type, uriString;

  private final File file;

  private final URIFetcherStatus status;

  private final String statusMessage;

  private InputStream content;

  /**
   * @param uri The URI of a document of this server
   * @param req The request the content is fetched for, <code>null</code> if none: a file of this
   *            server is read the same way for any request
   * @throws URIException If the URI is an external URL
   */
  public InternalURIFetcher(URI uri, HttpServletRequest req) throws URIException {
    // External URLs are refused before any file is looked at.
    if (URIs.isExternal(uri)) throw new URIException("Not a document of this server: " + URIs.getURIString(uri));
    this.type = uri.getType();
    this.uriString = URIs.getURIString(uri);
    this.file = new File(URIRule.getRealPath(uri.getPath()));
    // The status is fixed at construction, so a file created or removed later does not change it.
    // A directory counts as not found.
    if (this.file.isFile()) {
      this.status = URIFetcherStatus.SUCCESS;
      this.statusMessage = null;
    } else {
      this.status = URIFetcherStatus.NOT_FOUND;
      this.statusMessage = "The path " + uri.getDecodedPath() + " could not be found on this web server";
    }
  }

  @Override
  public boolean getCachedAccess() {
    return false;
  }

  @Override
  public InputStream getContent() throws IOException {
    // The stream is opened once, on first use. Later calls return the same stream, already
    // advanced by earlier reads. A missing file throws FileNotFoundException here.
    if (this.content == null) this.content = new FileInputStream(this.file);
    return this.content;
  }

  @Override
  public File getFile() {
    return this.file;
  }

  @Override
  public long getContentLength() {
    // Returns 0 when the file does not exist.
    return this.file.length();
  }

  @Override
  public String getContentType() {
    // Falls back to a generic binary type when the URI has none.
    return this.type != null ? this.type : "application/octet-stream";
  }

  @Override
  public long getLastModified() {
    // Returns 0 when the file does not exist.
    return this.file.lastModified();
  }

  @Override
  public URIFetcherStatus getStatus() {
    return this.status;
  }

  @Override
  public String getStatusMessage() {
    return this.statusMessage;
  }

  @Override
  public String getURIString() {
    return this.uriString;
  }

  @Override
  public void close() throws IOException {
    // Does nothing when the content was never opened.
    if (this.content != null) this.content.close();
  }

}
