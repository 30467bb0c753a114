package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;

import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Response to the authorization request.
 *
 * <p>Authorization Server -> User-Agent
 *
 * <p>To be returned as a redirection to the provided client endpoint.
 *
 * <p>The redirection includes authorization code or token, which is then used by the client
 * to obtain an access token.
 *
 */
public final class AuthorizationResponse extends OAuthResponse {

  /**
   * Creates a new response.
   *
   * <p>The state is only required if it was provided in the request.
   *
   * @param status The HTTP status.
   * @param state The OAuth state.
   */
  public AuthorizationResponse(int status, @Nullable String state) {
    super(status);
    // A null state leaves the parameter out entirely instead of sending an empty value.
    if (state != null) {
      setState(state);
    }
  }

  /**
   * Sets the <code>state</code> parameter to the response.
   *
   * @param state The state specified in the request.
   *
   * @return this response.
   */
  AuthorizationResponse setState(String state) {
    this.parameters.put(OAuthParameter.state, state);
    return this;
  }

  /**
   * Sets the <code>code</code> parameter to the response.
   *
   * @param code The authorization code.
   *
   * @return this response.
   */
  public AuthorizationResponse setCode(String code) {
    this.parameters.put(OAuthParameter.code, code);
    return this;
  }

  /**
   * Sets the <code>access_token</code> parameter to the response.
   *
   * @param token The OAuth access token.
   *
   * @return this response.
   */
  public AuthorizationResponse setAccessToken(String token) {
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
  public AuthorizationResponse setExpiresIn(long duration, TimeUnit unit) {
    // The value is always sent in seconds. For example, 5 MINUTES gives "300", and sub-second
    // units truncate, so 1500 MILLISECONDS gives "1". Overflow saturates at Long.MAX_VALUE.
    String expiresIn = Long.toString(unit.toSeconds(duration));
    this.parameters.put(OAuthParameter.expires_in, expiresIn);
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
  public AuthorizationResponse location(String location) {
    // The return type is narrowed so that chained calls keep access to the setters of this class.
    this.location = location;
    return this;
  }

}
