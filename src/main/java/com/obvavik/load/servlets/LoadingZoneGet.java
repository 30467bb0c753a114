package com.obvavik.load.servlets;

import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebUtilities;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that gets one of the files from the loadingzone.
 *
 * @deprecated
 */
@Deprecated(since="6.3000")
@PublicAPI(PublicAPI.Support.DEPRECATED)
public final class LoadingZoneGet extends HttpServlet {

  /**
   * As per Java Serializable interface.
   */
  private static final long serialVersionUID = 4958201084153735921L;

  /**
   * Requests are forwarded to the same handler as the newer servlet, so only the entry path
   * differs.
   */
  private final GetUploadHandler handler = new GetUploadHandler();

  /**
   * Serves the specified file.
   *
   * @param req The request.
   * @param res The response.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) {
    // Deprecated; replace with new API
    if (WebUtilities.checkDeprecatedServlet(req, res, "/api/upload"))
      return;
    this.handler.handle(req, res);
  }

}
