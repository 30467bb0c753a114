/*
 * Current servlet for the loading zone. GET downloads go to GetUploadHandler, while PUT and POST
 * uploads go to UploadHandler, with no deprecation check in front of them. The two handlers are
 * created in init and cleared in destroy, so they exist only between those lifecycle calls.
 */
package com.obvavik.load.servlets;

import com.obvavik.base.util.PublicAPI;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that handles upload and download calls.
 */
@PublicAPI(PublicAPI.Support.SUPPORTED)
public final class UploadServlet extends HttpServlet {

  /**
   * As per Java Serializable interface.
   */
  private static final long serialVersionUID = 3274809261737039910L;

  private GetUploadHandler getHandler;

  private UploadHandler uploadHandler;

  @Override
  public void init() throws ServletException {
    super.init();
    // Both handlers are built once per servlet instance and shared by all requests.
    this.getHandler = new GetUploadHandler();
    this.uploadHandler = new UploadHandler();
  }

  @Override
  public void destroy() {
    // Clearing the fields releases the handlers when the container takes the servlet out of
    // service.
    this.getHandler = null;
    this.uploadHandler = null;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) {
    this.getHandler.handle(req, res);
  }

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    this.uploadHandler.handlePut(req, res);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    this.uploadHandler.handlePost(req, res);
  }

  @Override
  public String getServletInfo() {
    return "Retrieves or uploads files to/from the loading zone.";
  }

}
