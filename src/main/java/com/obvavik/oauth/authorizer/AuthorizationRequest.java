package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthRequest;
import com.obvavik.base.oauth.core.OAuthRequestValidator;
import com.obvavik.base.oauth.core.ResponseType;
import com.obvavik.common.util.Strings;

import javax.servlet.http.HttpServletRequest;

/**
 * An incoming request.
 *
 * <p>User-Agent -> Authorization Server
 *
 */
public final class AuthorizationRequest extends OAuthRequest {

  /**
   * The response type.
   */
  private final ResponseType responseType;

  /**
   * Private constructor.
   *
   * @param req          The servlet request.
   * @param responseType The response type.
   */
  private AuthorizationRequest(HttpServletRequest req, ResponseType responseType) {
    super(req);
    this.responseType = responseType;
  }

  /**
   * @return The response type sent in the request.
   */
  public ResponseType getResponseType() {
    return this.responseType;
  }

  /**
   * @return The <code>state</code> parameter sent in the request.
   */
  public String getState() {
    return getParameter(OAuthParameter.state);
  }

  // Static methods
  // ----------------------------------------------------------------------------------------------

  /**
   * Creates a new instance from the servlet request.
   *
   * @param req The servlet request.
   *
   * @return a new instance.
   *
   * @throws OAuthException If the request does not meet the required parameters.
   */
  public static AuthorizationRequest newInstance(HttpServletRequest req) throws OAuthException {
    // The raw parameter is read from the servlet request because the response type must be known
    // before the validator can be chosen.
    String responseType = req.getParameter(OAuthParameter.response_type.name());
    ResponseType type = toResponseType(responseType);
    OAuthRequestValidator validator = getValidator(type);
    // The instance is built before validation because the validator checks the wrapped request. If
    // validation throws, the instance is discarded.
    AuthorizationRequest oauth = new AuthorizationRequest(req, type);
    validator.validate(oauth);
    return oauth;
  }

  private static ResponseType toResponseType(String responseType) throws OAuthException {
    // Null and empty both count as missing and give invalid_request. A value that is present but
    // unknown gives unsupported_response_type instead.
    if (Strings.isEmpty(responseType)) throw OAuthException.newInvalidRequest("Missing response_type parameter value");
    try {
      // valueOf matches constant names exactly and case-sensitively, so "CODE" or "code " falls
      // into the catch below.
      return ResponseType.valueOf(responseType);
    } catch (IllegalArgumentException ex) {
      throw OAuthException.error(OAuthErrorType.unsupported_response_type, "Unsupported response_type parameter value");
    }
  }

  /**
   * Return a validator for this type of response.
   *
   * <p>Valid methods are <code>GET</code> and <code>POST</code>.
   *
   * <p>The validators require the following parameters:
   * <ul>
   *   <li><code>code</code>:  <code>response_type</code>, <code>client_id</code></li>
   *   <li><code>token</code>: <code>response_type</code>, <code>client_id</code>, <code>redirect_uri</code></li>
   * </ul>
   *
   * @param type The type.
   *
   * @return the corresponding validator.
   *
   * @throws IllegalArgumentException if the response type is not valid.
   */
  private static OAuthRequestValidator getValidator(ResponseType type) {
    // Both response types share the GET/POST rule and differ only in required parameters.
    OAuthRequestValidator validator = OAuthRequestValidator.create().acceptsMethod("GET", "POST");
    if (type == ResponseType.code) {
      return validator.requires(OAuthParameter.response_type, OAuthParameter.client_id);
    } else if (type == ResponseType.token) {
      return validator.requires(OAuthParameter.response_type, OAuthParameter.client_id, OAuthParameter.redirect_uri);
    }
    // Reached only for a ResponseType constant with no branch above. This is an unchecked
    // exception, so the servlet's generic handler reports it rather than the OAuth error path.
    throw new IllegalArgumentException();
  }

}
