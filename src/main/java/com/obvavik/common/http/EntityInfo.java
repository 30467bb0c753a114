package com.obvavik.common.http;

/**
 * What HTTP conditional requests compare an entity with: its entity tag and date of last
 * modification, with its media type and length.
 *
 * <p>Two sets of names stand for the same values (<code>eTag()</code> and
 * <code>getETag()</code>, ...); each defaults to the other, so implement one of each pair.
 */
public interface EntityInfo {

  /** @return The entity tag, quoted, or <code>null</code>. */
  default String eTag() {
    // Each pair defaults to the other, so an implementation that overrides neither method of a
    // pair recurses until StackOverflowError.
    return getETag();
  }

  /** @return The entity tag, quoted, or <code>null</code>. */
  default String getETag() {
    return eTag();
  }

  /** @return Milliseconds since the epoch, or -1 if unknown. */
  default long lastModified() {
    return getLastModified();
  }

  /** @return Milliseconds since the epoch, or -1 if unknown. */
  default long getLastModified() {
    return lastModified();
  }

  /** @return The media type. */
  default String mediaType() {
    return getMimeType();
  }

  /** @return The media type. */
  default String getMimeType() {
    return mediaType();
  }

  /** @return The length in bytes, or -1 if unknown. */
  default long getContentLength() {
    // There is no default from the other methods; -1 means unknown.
    return -1;
  }

  /** @return The date of last modification as an HTTP date, or <code>null</code> if unknown. */
  default String getLastModifiedHttp() {
    // An unknown date (-1) gives null, so no Last-Modified value results.
    long modified = getLastModified();
    return modified < 0 ? null : HttpRequests.toLastModified(modified);
  }

}
