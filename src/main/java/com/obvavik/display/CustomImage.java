package com.obvavik.display;

import com.obvavik.common.util.MD5;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An image served from custom content.
 */
public class CustomImage implements WebImage, Serializable {

  /**
   * For serializing.
   */
  private static final long serialVersionUID = 20201117;

  /**
   * The data for this image
   */
  private final byte[] _content;

  /**
   * The media type for this image
   */
  private final String _mediaType;

  /**
   * The modification date.
   */
  private final long _lastModified;

  /**
   * A unique tag for this image.
   */
  private final String _etag;

  /**
   * Creates a new image.
   *
   * @param content locally loaded content
   * @param mediaType media type of the image
   * @param lastModified modification time
   */
  public CustomImage(byte[] content, String mediaType, long lastModified) {
    this._content = content;
    this._mediaType = mediaType;
    this._lastModified = lastModified;
    // The ETag is the first 8 characters of the content hash, in quotes, so identical bytes always
    // share a tag.
    this._etag = "\"" + MD5.hash(content).substring(0, 8) + "\"";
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
    // Test If-None-Match
    String etag = req.getHeader("If-None-Match");
    // If-Modified-Since is consulted only when no If-None-Match header is sent.
    if (etag == null) {
      try {
        long since = req.getDateHeader("If-Modified-Since");
        // Needs an exact timestamp match, not "at or after"; -1 (header absent) is excluded by the
        // positive check.
        if (since > 0 && since == this.getLastModified()) {
          res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          writeCommonHeaders(res);
          return;
        }
      } catch (IllegalArgumentException ex) {
        // string cannot be converted to a date so ignore
      }
    } else if (etag.equals(this._etag)) {
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      writeCommonHeaders(res);
      return;
    }
    write(res);
  }

  @Override
  public void write(HttpServletResponse res) throws IOException {
    res.setContentType(this._mediaType);
    res.setContentLength(this._content.length);
    res.setDateHeader("Last-Modified", getLastModified());
    writeCommonHeaders(res);
    ServletOutputStream out = res.getOutputStream();
    out.write(this._content);
    out.flush();
  }

  /**
   * Writes the common headers shared by all.
   *
   * @param res the HTTP response.
   */
  private void writeCommonHeaders(HttpServletResponse res) {
    res.setDateHeader("Date", System.currentTimeMillis());
    res.setHeader("ETag", this._etag);
    // Browsers must revalidate each time, which is why the conditional checks above matter.
    res.setHeader("Cache-Control", "no-cache");
  }
}
