package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;

import java.util.concurrent.TimeUnit;

/**
 * Response to the token request.
 *
 * <p>Authorization Server -> User-Agent
 *
 */
public final class TokenResponse extends OAuthResponse {

  /**
   * Creates a new response.
   *
   * @param status The HTTP status.
   */
  public TokenResponse(int status) {
    super(status);
  }

  /**
   * Sets the <code>state</code> parameter of the response.
   *
   * @param state The value of the state parameter to return.
   *
   * @return this response.
   */
  public TokenResponse setState(String state) {
    // Public here, whereas the state setter on AuthorizationResponse is package-private.
    this.parameters.put(OAuthParameter.state, state);
    return this;
  }

  /**
   * Sets the <code>access_token</code> parameter to the response.
   *
   * @param token The OAuth access token.
   *
   * @return this response.
   */
  public TokenResponse setAccessToken(String token) {
    this.parameters.put(OAuthParameter.access_token, token);
    return this;
  }

  /**
   * Sets the <code>expires_in</code> parameter to the response.
   *
   * @param duration The number of units the code is valid.
   * @param unit The unit to use.
   *
   * @return this response.
   */
  public TokenResponse setExpiresIn(long duration, TimeUnit unit) {
    // Always sent in seconds. For example, 1 HOURS gives "3600" and 999 MILLISECONDS gives "0".
    // Overflow saturates at Long.MAX_VALUE.
    String expiresIn = Long.toString(unit.toSeconds(duration));
    this.parameters.put(OAuthParameter.expires_in, expiresIn);
    return this;
  }

  /**
   * Sets the <code>refresh_token</code> parameter to the response.
   *
   * @param refreshToken The refresh token string.
   *
   * @return this response.
   */
  public TokenResponse setRefreshToken(String refreshToken) {
    this.parameters.put(OAuthParameter.refresh_token, refreshToken);
    return this;
  }

  /**
   * Sets the <code>token_type</code> parameter to the response.
   *
   * @param tokenType The token type.
   *
   * @return this response.
   */
  public TokenResponse setTokenType(String tokenType) {
    this.parameters.put(OAuthParameter.token_type, tokenType);
    return this;
  }

  /**
   * Sets the <code>id_token</code> parameter to the response.
   *
   * @param token The OpenID connect ID token.
   *
   * @return this response.
   */
  public TokenResponse setIDToken(String token) {
    this.parameters.put(OAuthParameter.id_token, token);
    return this;
  }

  /**
   * Defines the location to redirect to.
   *
   * @param location The redirection location.
   *
   * @return this response.
   */
  @Override
  public TokenResponse location(String location) {
    // The return type is narrowed so that chained calls keep access to the token setters of this
    // class.
    this.location = location;
    return this;
  }

}
