// Small replacement of an outside library (aws, the maker's AWS client), written from its callers.
package net.obvavik.aws;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to an AWS service.
 *
 * @param method     The HTTP method.
 * @param service    The service.
 * @param path       The path, its segments already encoded.
 * @param parameters The query parameters.
 * @param headers    Headers to send besides those of the signature.
 * @param payload    The body, <code>null</code> for none.
 */
public record LiteAwsRequest(String method, AwsService service, String path, Parameters parameters, Map<String, String> headers, Payload payload) {

  /**
   * @param service    The service.
   * @param path       The path.
   * @param parameters The query parameters.
   * @return A GET request.
   */
  public static LiteAwsRequest newGetRequest(AwsService service, String path, Parameters parameters) {
    return new LiteAwsRequest("GET", service, path, parameters, Map.of(), null);
  }

  /**
   * @param service The service.
   * @param path    The path.
   * @param payload The body.
   * @return A POST request.
   */
  public static LiteAwsRequest newPostRequest(AwsService service, String path, Payload payload) {
    return new LiteAwsRequest("POST", service, path, Parameters.NONE, Map.of(), payload);
  }

  /**
   * @param name  The name of the header.
   * @param value Its value.
   * @return This request with this header.
   */
  public LiteAwsRequest withHeader(String name, String value) {
    Map<String, String> headers = new LinkedHashMap<>(this.headers);
    headers.put(name, value);
    return new LiteAwsRequest(this.method, this.service, this.path, this.parameters, headers, this.payload);
  }

}
