// Small replacement of an outside library (aws, the maker's AWS client), written from its callers.
package net.obvavik.aws;

import java.nio.charset.StandardCharsets;

/**
 * The answer of an AWS service.
 *
 * @param statusCode The HTTP status.
 * @param body       The body.
 */
public record LiteAwsResponse(int statusCode, byte[] body) {

  /**
   * @return The body as UTF-8 text.
   */
  public String bodyAsString() {
    return new String(this.body, StandardCharsets.UTF_8);
  }

}
