package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthRequest;
import com.obvavik.base.oauth.core.OAuthRequestValidator;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.util.Strings;

import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;

/**
 * An incoming request.
 *
 * <p>User-Agent -> Authorization Server
 *
 */
public final class TokenRequest extends OAuthRequest {

  /**
   * The grant type.
   */
  private final GrantType grantType;

  /**
   * Private constructor.
   *
   * @param request    The servlet request.
   * @param grantType  The grant type, corresponding to the <code>grant_type</code> parameter.
   */
  private TokenRequest(HttpServletRequest request, GrantType grantType) {
    super(request);
    this.grantType = grantType;
  }

  /**
   * @return The grant type for this request.
   */
  public GrantType getGrantType() {
    return this.grantType;
  }

  public String getPassword() {
    return getParameter(OAuthParameter.password);
  }

  public String getUsername() {
    return getParameter(OAuthParameter.username);
  }

  public String getRefreshToken() {
    return getParameter(OAuthParameter.refresh_token);
  }

  /**
   * Required only by the authorization_code validator.
   */
  public String getCode() {
    return getParameter(OAuthParameter.code);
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
  public static TokenRequest newInstance(HttpServletRequest req) throws OAuthException {
    // Read from the raw request because the grant type decides which validator applies.
    String grantType = req.getParameter(OAuthParameter.grant_type.name());
    GrantType type = toGrantType(grantType);
    OAuthRequestValidator validator = getValidator(type);
    TokenRequest oauth = new TokenRequest(req, type);
    validator.validate(oauth);
    return oauth;
  }

  /**
   * Values expected by the token endpoint.
   */
  private static final EnumSet<GrantType> ALLOWED_GRANT_TYPES = EnumSet.of(GrantType.authorization_code, GrantType.password, GrantType.client_credentials, GrantType.refresh_token);

  /**
   * Map the grant type from the request to a {@link GrantType}.
   *
   * @param grantType The grant type.
   *
   * @return the corresponding {@link GrantType}.
   *
   * @throws OAuthException if the grant type is missing or unknown.
   */
  private static GrantType toGrantType(String grantType) throws OAuthException {
    // Null and empty give invalid_request. A present but unlisted value gives
    // unsupported_grant_type.
    if (Strings.isEmpty(grantType)) throw OAuthException.newInvalidRequest("Missing grant_type parameter value");
    // Only constants in ALLOWED_GRANT_TYPES can match, compared by their toString(), so any other
    // GrantType constant is reported as unsupported.
    for (GrantType type : ALLOWED_GRANT_TYPES) {
      if (type.toString().equals(grantType)) return type;
    }
    throw OAuthException.error(OAuthErrorType.unsupported_grant_type, "Unsupported grant_type parameter value");
  }

  /**
   * Return a validator for this type of request.
   *
   * <p>All use the <code>POST</code> method.
   *
   * <p>Validators require the following parameters:
   * <ul>
   *   <li><code>password</code>: <code>grant_type</code>, <code>username</code>, <code>password</code></li>
   *   <li><code>client_credentials</code>: <code>grant_type</code> and an authenticated request</li>
   *   <li><code>authorization_code</code>: <code>grant_type</code>, <code>code</code></li>
   *   <li><code>refresh_token</code>: <code>grant_type</code>, <code>refresh_token</code></li>
   * </ul>
   *
   * @param type The corresponding grant.
   *
   * @return the corresponding validator.
   *
   * @throws OAuthException if the grant type is not valid.
   */
  private static OAuthRequestValidator getValidator(GrantType type) throws OAuthException {
    // toGrantType returns only the four allowed types, so from newInstance the trailing throw is
    // reached only if a case here is removed.
    switch (type) {
      // Unlike authorization requests, every grant type accepts POST only.
      case password: return OAuthRequestValidator.create().requires(OAuthParameter.grant_type, OAuthParameter.username, OAuthParameter.password).acceptsMethod("POST");
      // No parameter beyond grant_type is required; the client must instead be identified by an
      // authenticated request.
      case client_credentials: return OAuthRequestValidator.create().requires(OAuthParameter.grant_type).acceptsMethod("POST").isAuthenticated();
      case authorization_code: return OAuthRequestValidator.create().requires(OAuthParameter.grant_type, OAuthParameter.code).acceptsMethod("POST");
      case refresh_token: return OAuthRequestValidator.create().requires(OAuthParameter.grant_type, OAuthParameter.refresh_token).acceptsMethod("POST");
    }
    throw OAuthException.error(OAuthErrorType.unsupported_grant_type, "Unsupported grant_type parameter value");
  }

}
