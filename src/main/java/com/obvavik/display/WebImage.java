package com.obvavik.display;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface that defines an image that can be streamed
 * through a servlet.
 */
public interface WebImage extends Serializable {

  /**
   * Writes the image directly to the response.
   *
   * @param response The response to write the image to.
   *
   * @throws IOException If thrown by the output stream of the response.
   */
  void write(HttpServletResponse response) throws IOException;

  /**
   * Writes the image directly to the request and
   * response.
   *
   * <p>This enables overriding the HTTP headers for
   * the response based on the information from the request.
   *
   * @param request  The request in which the image is returned.
   * @param response The response to write the image to.
   *
   * @throws IOException If thrown by the output stream of the response.
   */
  void write(HttpServletRequest request, HttpServletResponse response) throws IOException;

  /**
   * @return The ETag of the image. This is used to detect if the image has changed and cache values.
   */
  default String getEtag() {
    // null means the image supplies no ETag, so callers cannot validate it by tag.
    return null;
  }

  /**
   * @return The last modifed date of the image. This can be used for caching purpose.
   */
  default long getLastModified() {
    // -1 means unknown, so no Last-Modified based caching is possible.
    return -1;
  }

}
