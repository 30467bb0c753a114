package com.obvavik.base.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Utilities for the cookies sent to browsers.
 */
public final class Cookies {

  private Cookies() {
  }

  /**
   * Tells the browser to delete a cookie: sends it empty, expired, with the same path.
   *
   * @param res  The response.
   * @param name The name of the cookie.
   * @param path The path the cookie was set for.
   */
  public static void removeCookie(HttpServletResponse res, String name, String path) {
    Cookie cookie = new Cookie(name, "");
    cookie.setPath(path);
    // Max age 0 makes the browser delete the cookie. The path must match the one it was set with,
    // or another cookie is targeted.
    cookie.setMaxAge(0);
    res.addCookie(cookie);
  }

}
