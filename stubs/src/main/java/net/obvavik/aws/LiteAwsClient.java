// Small replacement of an outside library (aws, the maker's AWS client), written from its callers.
package net.obvavik.aws;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends requests to AWS services, signed with AWS's signature version 4 from the credentials of
 * its configuration, to the service's host or to the endpoint the configuration names.
 */
public final class LiteAwsClient {

  private static final HttpClient HTTP = HttpClient.newHttpClient();

  private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

  /** Headers that the HTTP client sets itself. */
  private static final Set<String> RESTRICTED = Set.of("host", "content-length", "connection", "expect", "upgrade");

  private final LiteAwsConfig config;

  /**
   * @param config The region, credentials and endpoint.
   */
  public LiteAwsClient(LiteAwsConfig config) {
    this.config = config;
  }

  /**
   * @param service The service.
   * @param path    The path, its segments encoded.
   * @return The answer.
   * @throws IOException If the service cannot be reached.
   */
  public LiteAwsResponse get(AwsService service, String path) throws IOException {
    return fetch(LiteAwsRequest.newGetRequest(service, path, Parameters.NONE));
  }

  /**
   * @param service    The service.
   * @param path       The path, its segments encoded.
   * @param parameters The query parameters.
   * @return The answer.
   * @throws IOException If the service cannot be reached.
   */
  public LiteAwsResponse get(AwsService service, String path, Parameters parameters) throws IOException {
    return fetch(LiteAwsRequest.newGetRequest(service, path, parameters));
  }

  /**
   * Signs and sends a request; any status is returned.
   *
   * @param request The request.
   * @return The answer.
   * @throws IOException If the service cannot be reached.
   */
  public LiteAwsResponse fetch(LiteAwsRequest request) throws IOException {
    String endpoint = this.config.endpoint().isEmpty() ? "https://" + request.service().host() : this.config.endpoint();
    if (endpoint.endsWith("/")) endpoint = endpoint.substring(0, endpoint.length() - 1);
    String query = request.parameters().toQuery();
    URI uri = URI.create(endpoint + request.path() + (query.isEmpty() ? "" : "?" + query));
    byte[] body = request.payload() == null ? new byte[0] : request.payload().bytes();

    Map<String, String> signed = new TreeMap<>();
    signed.put("host", uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());
    signed.put("x-amz-date", ZonedDateTime.now(ZoneOffset.UTC).format(AMZ_DATE));
    signed.put("x-amz-content-sha256", HexFormat.of().formatHex(sha256(body)));
    if (request.payload() != null) signed.put("content-type", request.payload().contentType());
    signed.put("authorization", authorization(request, signed, query));

    HttpRequest.Builder http = HttpRequest.newBuilder(uri)
        .method(request.method(), body.length == 0 && request.payload() == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
    for (Map.Entry<String, String> h : request.headers().entrySet()) {
      if (!RESTRICTED.contains(h.getKey().toLowerCase(Locale.ROOT))) http.header(h.getKey(), h.getValue());
    }
    for (Map.Entry<String, String> h : signed.entrySet()) {
      if (!RESTRICTED.contains(h.getKey())) http.header(h.getKey(), h.getValue());
    }
    try {
      HttpResponse<byte[]> response = HTTP.send(http.build(), HttpResponse.BodyHandlers.ofByteArray());
      return new LiteAwsResponse(response.statusCode(), response.body());
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while calling " + uri);
    }
  }

  private String authorization(LiteAwsRequest request, Map<String, String> headers, String query) {
    String date = headers.get("x-amz-date");
    StringBuilder canonicalHeaders = new StringBuilder();
    for (Map.Entry<String, String> h : headers.entrySet()) {
      canonicalHeaders.append(h.getKey()).append(':').append(h.getValue().trim()).append('\n');
    }
    String signedHeaders = String.join(";", headers.keySet());
    // The path is encoded once more, as AWS does for every service but S3
    String canonicalRequest = request.method() + "\n" + Utils.uriEncode(request.path(), false) + "\n" + query + "\n"
        + canonicalHeaders + "\n" + signedHeaders + "\n" + headers.get("x-amz-content-sha256");
    String scope = date.substring(0, 8) + "/" + this.config.region() + "/" + request.service().name() + "/aws4_request";
    String toSign = "AWS4-HMAC-SHA256\n" + date + "\n" + scope + "\n"
        + HexFormat.of().formatHex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
    byte[] key = ("AWS4" + this.config.secretAccessKey()).getBytes(StandardCharsets.UTF_8);
    for (String part : new String[] {date.substring(0, 8), this.config.region(), request.service().name(), "aws4_request"}) {
      key = hmac(key, part);
    }
    return "AWS4-HMAC-SHA256 Credential=" + this.config.accessKeyId() + "/" + scope + ", SignedHeaders=" + signedHeaders
        + ", Signature=" + HexFormat.of().formatHex(hmac(key, toSign));
  }

  private static byte[] sha256(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static byte[] hmac(byte[] key, String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

}
