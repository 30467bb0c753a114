package com.obvavik.base.oauth.core;

/**
 * The values of the <code>response_type</code> parameter of an authorization request (RFC 6749
 * section 3.1.1).
 */
public enum ResponseType {

  /** An authorization code (section 4.1). */
  code,

  /** An access token, for the implicit grant (section 4.2). */
  token

}
