package com.obvavik.oauth.resource;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthRequest;
import com.obvavik.base.oauth.core.OAuthRequestValidator;
import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.util.Strings;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the details of an OAuth request.
 *
 */
public final class ResourceRequest extends OAuthRequest {

  private final String accessToken;

  private ResourceRequest(HttpServletRequest req, String accessToken) {
    super(req);
    this.accessToken = accessToken;
  }

  /**
   * @return Access token
   */
  public String getAccessToken() {
    return this.accessToken;
  }

  /**
   * Parses and validates a OAuth request.
   *
   * @param req A HttpServletRequest with a bearer token in the Authorization header
   *
   * @return A new instance with the details of the request.
   *
   * @throws OAuthException If the request is invalid.
   */
  public static ResourceRequest newInstance(HttpServletRequest req) throws OAuthException {
    // Collect and validate
    OAuthRequestValidator validator = new OAuthRequestValidator(new HasBearerToken());

    String header = req.getHeader("Authorization");
    String bearer = HTTP.getBearerToken(header);
    // Assertions only run when the JVM enables them, so this depends on the caller having checked
    // the header.
    assert bearer != null; // already checked in Filter

    ResourceRequest oauth = new ResourceRequest(req, bearer);
    // The request is built before validation because constraints read it as an OAuthRequest; an
    // invalid request throws here, not later.
    validator.validate(oauth);
    return oauth;
  }

  /**
   * Checks that the request has a valid bearer token in the Authorization header.
   *
   */
  private static class HasBearerToken implements OAuthRequestValidator.Constraint {

    /**
     * Checks run in order: empty header, wrong scheme, then empty token, each failing with
     * invalid_token and its own message.
     */
    public void validate(OAuthRequest req) throws OAuthException {
      // verify authorization header
      String header = req.getAuthorizationHeader();
      if (Strings.isEmpty(header)) {
        throw OAuthException.error(OAuthErrorType.invalid_token, "Missing authorization header.");
      }
      // verify authorization scheme
      String method = HTTP.getAuthScheme(header);
      // The comparison is case-sensitive, so a scheme written as "bearer" is rejected.
      if (!"Bearer".equals(method)) {
        throw OAuthException.error(OAuthErrorType.invalid_token, "Incorrect authorization method.");
      }
      // verify that the bearer token is not missing
      String token = HTTP.getBearerToken(header);
      if (Strings.isEmpty(token)) {
        throw OAuthException.error(OAuthErrorType.invalid_token, "Missing or invalid token.");
      }
    }

  }

}
