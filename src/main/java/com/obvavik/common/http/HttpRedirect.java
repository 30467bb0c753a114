package com.obvavik.common.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends redirects that keep the meaning of the request method.
 */
public final class HttpRedirect {

  private HttpRedirect() {
  }

  /**
   * Redirects the client to the location: 303 See Other after a POST, so the client follows
   * with a GET, and 302 Found otherwise. The location is sent as given, relative or absolute.
   *
   * @param req      The request.
   * @param res      The response.
   * @param location The URL to go to.
   */
  public static void sendRedirect(HttpServletRequest req, HttpServletResponse res, String location) {
    // A 303 makes the client follow with a GET instead of sending the POST body again.
    res.setStatus("POST".equals(req.getMethod()) ? HttpServletResponse.SC_SEE_OTHER : HttpServletResponse.SC_FOUND);
    // Control characters are removed so that a CR or LF in the location cannot end the header.
    res.setHeader("Location", HttpRequests.toSafeHeader(location));
  }

}
