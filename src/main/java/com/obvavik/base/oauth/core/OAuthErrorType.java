package com.obvavik.base.oauth.core;

/**
 * The errors of OAuth 2 (RFC 6749 sections 4.1.2.1 and 5.2) and of bearer tokens (RFC 6750
 * section 3.1); each constant's name is its value of the <code>error</code> parameter.
 */
public enum OAuthErrorType {

  /** A parameter is missing, repeated or invalid, or the request is otherwise malformed. */
  invalid_request(400, "The request is missing a required parameter, includes an invalid parameter value or is otherwise malformed"),

  /** The client could not be authenticated. */
  invalid_client(401, "Client authentication failed"),

  /** The code, refresh token or resource owner credentials are invalid, expired or revoked. */
  invalid_grant(400, "The provided authorization grant or refresh token is invalid, expired or revoked"),

  /** The client may not use this grant or response type. */
  unauthorized_client(400, "The client is not authorized to use this method"),

  /** The server does not support this grant type. */
  unsupported_grant_type(400, "The authorization grant type is not supported"),

  /** The server does not support this response type. */
  unsupported_response_type(400, "The response type is not supported"),

  /** The access token is expired, revoked or invalid. */
  invalid_token(401, "The access token is expired, revoked, malformed or invalid"),

  /** The server met an unexpected condition. */
  server_error(500, "The server encountered an unexpected condition"),

  /** The server is overloaded or under maintenance. */
  temporarily_unavailable(503, "The server is temporarily unable to handle the request");

  private final int status;

  private final String description;

  /**
   * The constant names are sent as the error values, so renaming one changes what clients receive.
   */
  OAuthErrorType(int status, String description) {
    this.status = status;
    this.description = description;
  }

  /** @return The HTTP status that goes with this error by default. */
  public int status() {
    // invalid_client and invalid_token give 401, server_error 500, temporarily_unavailable 503,
    // the others 400.
    return this.status;
  }

  /** @return The description of this error as the RFCs give it. */
  public String description() {
    // Becomes the error_description of OAuthException.error(type) when no description is given.
    return this.description;
  }

}
