// Small replacement of an outside library (aws, the maker's AWS client), written from its callers.
package net.obvavik.aws;

import java.nio.charset.StandardCharsets;

/**
 * The body of a request.
 *
 * @param contentType Its media type.
 * @param bytes       Its bytes.
 */
public record Payload(String contentType, byte[] bytes) {

  /**
   * @param contentType Its media type, e.g. "application/json".
   * @param body        The body as text, sent in UTF-8.
   */
  public Payload(String contentType, String body) {
    this(contentType, body.getBytes(StandardCharsets.UTF_8));
  }

}
