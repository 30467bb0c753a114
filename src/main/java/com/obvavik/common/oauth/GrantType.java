package com.obvavik.common.oauth;

/**
 * The grant types of OAuth 2 (RFC 6749); each constant's name is its value of the
 * <code>grant_type</code> parameter.
 */
public enum GrantType {

  /** Exchange of an authorization code (section 4.1). */
  authorization_code,

  /** Token given directly by the authorization endpoint (section 4.2). */
  implicit,

  /** Resource owner password credentials (section 4.3). */
  password,

  /** Client credentials (section 4.4). */
  client_credentials,

  /** Refresh of an access token (section 6). */
  refresh_token

}
