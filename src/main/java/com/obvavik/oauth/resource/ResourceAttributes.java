/*
 * Names the request attributes through which the resource filter hands token details to protected
 * code.
 */
package com.obvavik.oauth.resource;

/**
 * Contains string constants used as attribute name in requests.
 *
 */
public final class ResourceAttributes {

  public static final String RS_TOKEN_ATTRIBUTE = "oauth2.token";

  public static final String RS_EXPIRES_ATTRIBUTE = "oauth2.expires";

  public static final String RS_SCOPE_ATTRIBUTE = "oauth2.scope";

  /**
   * ResourceFilter stores the token's member id here as a decimal string.
   */
  public static final String RS_USERNAME_ATTRIBUTE = "oauth2.username";

  public static final String RS_CLIENT_ATTRIBUTE = "oauth2.client";

  private ResourceAttributes() {
  }

}
