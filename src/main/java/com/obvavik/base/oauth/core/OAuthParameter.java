package com.obvavik.base.oauth.core;

/**
 * The parameters of OAuth 2 requests and responses (RFC 6749) and of OpenID Connect; each
 * constant's name is the parameter's name. Responses list them in this order.
 */
public enum OAuthParameter {

  /** The access token issued. */
  access_token,

  /** The type of the token issued, such as "bearer". */
  token_type,

  /** The lifetime of the access token or code, in seconds. */
  expires_in,

  /** The refresh token issued. */
  refresh_token,

  /** The scope requested or granted, values separated by spaces. */
  scope,

  /** The OpenID Connect ID token. */
  id_token,

  /** The authorization code. */
  code,

  /** The error code. */
  error,

  /** The description of the error. */
  error_description,

  /** The client's value, returned as it came. */
  state,

  /** What the client asks for at the authorization endpoint. */
  response_type,

  /** What the client gives at the token endpoint. */
  grant_type,

  /** The client's identifier. */
  client_id,

  /** The client's secret. */
  client_secret,

  /** Where to send the response of an authorization request. */
  redirect_uri,

  /** The resource owner's username, for the password grant. */
  username,

  /** The resource owner's password, for the password grant. */
  password

}
