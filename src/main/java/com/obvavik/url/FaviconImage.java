package com.obvavik.url;

import com.obvavik.display.WebImage;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An image suitable for use as a Favicon.
 *
 */
public abstract class FaviconImage implements WebImage, Serializable {

  /**
   * As per interface <code>Serializable</code>
   */
  private static final long serialVersionUID = 20210202L;

  private final String _etag;

  private final long _lastModified;

  public FaviconImage(long lastMod, String etag) {
    this._lastModified = lastMod;
    this._etag = etag;
  }

  @Override
  public String getEtag() {
    return this._etag;
  }

  @Override
  public long getLastModified() {
    return this._lastModified;
  }

  @Override
  public void write(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // check first if etag matches
    String etag = req.getHeader("If-None-Match");
    // An If-None-Match header takes precedence: If-Modified-Since is only consulted when no ETag
    // was sent, and a mismatching ETag goes straight to the full payload.
    if (etag == null) {
      try {
        long since = req.getDateHeader("If-Modified-Since");
        // The date must match exactly, not be newer; getDateHeader returns -1 when absent, so the
        // positive check skips missing headers.
        if (since > 0 && since == this.getLastModified()) {
          // A 304 still carries the caching headers so the client can refresh its cached copy's
          // validators and lifetime.
          res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          writeCommonHeaders(res);
          return;
        }
      } catch (IllegalArgumentException ignore) {
        // does not matter
      }
    } else if (etag.equals(this.getEtag())) {
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      writeCommonHeaders(res);
      return;
    }

    // no match, write full payload
    this.write(res);
  }

  /**
   * Write common headers to the response given the current image state.
   *
   * @param res The response that will be written.
   */
  protected void writeCommonHeaders(HttpServletResponse res) {
    res.setDateHeader("Date", System.currentTimeMillis());
    res.setHeader("ETag", this._etag);
    // Clients may cache for seven days: 7 × 24 × 3600 = 604800 seconds.
    res.setHeader("Cache-Control", "max-age=604800");
  }
}
