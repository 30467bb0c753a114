package com.obvavik.resource;

import com.obvavik.common.http.EntityInfo;
import com.obvavik.common.http.HttpRequests;

/**
 * Information about a resource served http GET and HEAD requests.
 * 
 * <p>Associated meta-information includes
 * the name of the resource file in the server's file system,
 * various HTTP response headers, and associated MIME type.
 * 
 * @see ResourceManager
 */
public final class ResourceInfo implements EntityInfo {
  
// PRIVATE FIELDS
// ////////////////////////////////////////////////////////////////

  /** The size of the resource content data in bytes */
  private long contentLength = -1;

  /** The date of last modification of the file as specified in the File attributes */
  private long lastModified = -1;

  /** The date of last modification as a HTTP date */
  private String lastModifiedHttp = null;

  /** The MIME type for the file */
  private String mimeType = null;

  /** The file name of the file as specified in the File attributes */
  private String name = null;

  /** A weak entity tag for this resource, based on contentLength and lastModified */
  private String weakETag = null;

  /** A strong entity tag for this resource */
  private String strongETag = null;

// METHODS
// /////////////////////////////////////////////////////////////////

  /**
   * @return The contentLength of the resource in bytes.
   */
  @Override
  public long getContentLength() {
    return this.contentLength;
  }

  /**
   * @param length The contentLength of the resource in bytes.
   */
  public void setContentLength(long length) {
    this.contentLength = length;
  }

  /**
   * @return The lastModified date in milliseconds since January 1, 1970 GMT.
   */
  @Override
  public long getLastModified() {
    return this.lastModified;
  }

  /**
   * @param modified The last modified date in long format, ie the number of milliseconds since January 1, 1970 GMT.
   */
  public void setLastModified(long modified) {
    this.lastModified = modified;
    // The HTTP date is derived here, so it stays in step with the millisecond value.
    this.lastModifiedHttp = HttpRequests.toLastModified(modified);
  }

  /**
   * @return The HTTP lastModified date of the resource as a formatted string, ready for inclusion in HTTP headers.
   */
  @Override
  public String getLastModifiedHttp() {
    return this.lastModifiedHttp;
  }

  /**
   * @return The MIME type of the resource.
   */
  @Override
  public String getMimeType() {
    return this.mimeType;
  }

  /**
   * @param mime The MIME type of the resource.
   */
  public void setMimeType(String mime) {
    this.mimeType = mime;
  }

// name /////////////////////////////////////////////////////////////

  /**
   * @return the filename
   */
  public String getName() {
    return this.name;
  }

  /**
   * @param name the filename to set
   */
  public void setName(String name) {
    this.name = name;
  }

// ETAG /////////////////////////////////////////////////////////////

  /**
   * @see com.obvavik.common.http.EntityInfo#getETag()
   */
  @Override
  public String getETag() {
    // A strong tag set by setETag always takes precedence over the computed weak one.
    if (this.strongETag != null)
      return this.strongETag;
    else {
      if (this.weakETag == null) {
        long length = getContentLength();
        long modified = getLastModified();
        // A weak tag is built once both values are known unless both are negative; length 10 and
        // time 5 give W/"10-5".
        if (length >= 0 || modified >= 0)
          this.weakETag = "W/\"" + length + "-" + modified + "\"";
      }
      // The weak tag is cached, so later changes to length or date do not alter it.
      return this.weakETag;
    }
  }

  /**
   * @param eTag the eTag to set
   */
  public void setETag(String eTag) {
    this.strongETag = eTag;
  }

  /**
   * Debug information.
   * 
   * @return A string representation of the resource informaton
   */
  @Override
  public String toString() {
    StringBuilder out = new StringBuilder();
    out.append("[name=").append(this.name);
    // The labels have no '=' sign; this text is only for debugging.
    out.append(", length").append(this.contentLength);
    out.append(", lastmodified").append(this.lastModified);
    out.append(", mime").append(this.mimeType);
    out.append(", etag").append(getETag());
    out.append("]");
    return out.toString();
  }

}
