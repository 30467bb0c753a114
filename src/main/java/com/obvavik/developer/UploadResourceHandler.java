package com.obvavik.developer;

import com.obvavik.base.web.WebRequest;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The upload side of {@link ResourceServlet}: POST and PUT create or update resources under the web
 * application folder, as {@link UploadResourceServlet} does; its errors are answered as server
 * errors.
 */
final class UploadResourceHandler {

  private final UploadResourceServlet upload;

  /**
   * The servlet gets its folder here, since init is never called on this path.
   */
  UploadResourceHandler(File webapp) {
    this.upload = new UploadResourceServlet(webapp);
  }

  void handlePost(HttpServletRequest req, HttpServletResponse res) {
    try {
      this.upload.doPost(req, res);
    } catch (ServletException | IOException ex) {
      // Checked servlet and I/O errors become an error response. Runtime exceptions still
      // propagate.
      WebRequest.sendError(req, res, ex);
    }
  }

  void handlePut(HttpServletRequest req, HttpServletResponse res) {
    try {
      this.upload.doPut(req, res);
    } catch (ServletException | IOException ex) {
      WebRequest.sendError(req, res, ex);
    }
  }
}
