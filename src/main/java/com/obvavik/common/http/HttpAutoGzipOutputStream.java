package com.obvavik.common.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The output stream of a response that gzips the body when the request accepts gzip and the
 * response's content type is compressible. The choice is made at the first write, once the
 * content type is set; the stream then sets Content-Encoding and drops any Content-Length.
 */
public final class HttpAutoGzipOutputStream extends ServletOutputStream {

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  private final ServletOutputStream raw;

  private OutputStream out;

  /**
   * @param req The request, whose Accept-Encoding header is read.
   * @param res The response to write to.
   * @throws IOException If the response's output stream cannot be had.
   */
  public HttpAutoGzipOutputStream(HttpServletRequest req, HttpServletResponse res) throws IOException {
    this.req = req;
    this.res = res;
    this.raw = res.getOutputStream();
  }

  private OutputStream out() throws IOException {
    // The choice is made once, at the first write or close. A content type set later is ignored.
    if (this.out == null) {
      this.out = this.raw;
      if (HttpRequests.isCompressible(this.res.getContentType())) {
        // Vary is added even when this client gets a plain body, so caches keep the two forms
        // apart.
        this.res.addHeader("Vary", "Accept-Encoding");
        // Once the response is committed its headers can no longer change, so the body stays
        // plain.
        if (HttpRequests.acceptsGZipCompression(this.req) && !this.res.isCommitted()) {
          this.res.setHeader("Content-Encoding", "gzip");
          // The compressed length differs from any declared one, so the length is dropped.
          this.res.setContentLengthLong(-1);
          // Sync flush makes flush() push out compressed data instead of holding it in the
          // deflater.
          this.out = new GZIPOutputStream(this.raw, true);
        }
      }
    }
    return this.out;
  }

  @Override
  public void write(int b) throws IOException {
    out().write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out().write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    // A flush before any write does nothing and does not decide compression.
    if (this.out != null) this.out.flush();
  }

  /**
   * Ends the gzip stream if any, then closes the response's stream.
   */
  @Override
  public void close() throws IOException {
    // Closing with nothing written still makes the choice, so an empty compressible body gets a
    // gzip header and trailer.
    out().close();
  }

  @Override
  public boolean isReady() {
    return this.raw.isReady();
  }

  @Override
  public void setWriteListener(WriteListener listener) {
    this.raw.setWriteListener(listener);
  }

}
