/*
 * Routes resource requests: GET and HEAD go to a single GetResourceHandler, with HEAD passing
 * false so that only headers are produced, while POST and PUT go to an UploadResourceHandler. Both
 * handlers are built in init from the deployed application's root directory and cleared in
 * destroy.
 */
package com.obvavik.developer;

import com.obvavik.base.util.PublicAPI;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicAPI(PublicAPI.Support.EXPERIMENTAL)
public final class ResourceServlet extends HttpServlet {

  /**
   * As per Java requirements.
   */
  private static final long serialVersionUID = -8465811785504841727L;

  private GetResourceHandler getHandler;
  private UploadResourceHandler uploadHandler;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // getRealPath("/") gives the filesystem directory of the deployed application, which both
    // handlers use as their root.
    File webapp = new File(config.getServletContext().getRealPath("/"));
    this.getHandler = new GetResourceHandler(webapp);
    this.uploadHandler = new UploadResourceHandler(webapp);
  }

  @Override
  public void destroy() {
    // After this, the handler fields are null until init runs again.
    this.getHandler = null;
    this.uploadHandler = null;
  }


// GET ============================================================================================

  /**
   * Handle GET requests
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    this.getHandler.handle(req, res, true);
  }

  @Override
  public void doHead(HttpServletRequest req, HttpServletResponse res) {
    // Same permission checks and headers as GET, but without the body.
    this.getHandler.handle(req, res, false);
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) {
    this.uploadHandler.handlePost(req, res);
  }

  @Override
  public void doPut(HttpServletRequest req, HttpServletResponse res) {
    this.uploadHandler.handlePut(req, res);
  }

}
