package com.obvavik.load.edits;

import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.util.Medias;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A URI fetcher to retrieve a backup file of the pushing file update.
 *
 */
public final class BackupFileURIFetcher implements URIFetcher {

  /**
   * Current status for this fetcher.
   */
  protected URIFetcherStatus status = URIFetcherStatus.UNDEFINED;

  /**
   * Current status message for this fetcher.
   */
  protected String statusMessage = null;

  /**
   * File being managed.
   */
  private final File uriFile;

  /**
   * The InputStream for this URI.
   */
  private InputStream uriIS = null;

  /**
   *
   * @param toLoad
   *          A File that we want to create a URIFetcher for.
   */
  public BackupFileURIFetcher(File toLoad) {
    // The status is fixed here from the file's state at construction and is never refreshed, so a
    // file removed later still reports SUCCESS.
    this.uriFile = toLoad;
    if (this.uriFile.exists() && this.uriFile.isFile()) {
      this.status = URIFetcherStatus.SUCCESS;
    } else {
      this.status = URIFetcherStatus.NOT_FOUND;
      this.statusMessage =
          "The path " + this.uriFile.getAbsolutePath() + " could not be found on this web server";
    }
  }

  /**
   * Closes the input stream.
   *
   */
  @Override
  public void close() throws IOException {
    if (this.uriIS != null) {
      this.uriIS.close();
    }
  }

  @Override
  public boolean getCachedAccess() {
    return false;
  }

  @Override
  public InputStream getContent() throws FileNotFoundException {
    // The stream is opened lazily once and reused, so repeated calls share one read position;
    // close() releases it.
    if (this.uriIS == null) {
      this.uriIS = new FileInputStream(this.uriFile);
    }
    return this.uriIS;
  }

  @Override
  public File getFile() {
    return this.uriFile;
  }

  @Override
  public long getContentLength() {
    return this.uriFile.length();
  }

  /**
   * Attempts to determine the content type from the file name, ignoring a trailing ".bak".
   *
   * @return the media type of this file.
   */
  @Override
  public String getContentType() {
    String filename = this.uriFile.getName();
    // Drops only a trailing ".bak" before taking the extension, so "page.psml.bak" is typed by
    // "psml" rather than "bak".
    if (filename.endsWith(".bak")) {
      filename = filename.substring(0, filename.length() - 4);
    }
    // determine the media type from the extension of the uri
    String ext = "";
    // A name without a dot gives an empty extension, which is still passed on for lookup.
    int i = filename.lastIndexOf('.');
    if (i != -1) {
      ext = filename.substring(i + 1).toLowerCase();
    }
    return Medias.getMediaType(ext);
  }

  @Override
  public long getLastModified() {
    return this.uriFile.lastModified();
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
    // This fetcher has no URI string; callers receive null.
    return null;
  }

}
