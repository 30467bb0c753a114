package com.obvavik.base.oauth.core;

import com.obvavik.db.oauth.Scope;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * An OAuth 2 request, read from a servlet request.
 *
 * <p>The client's credentials come from the HTTP Basic Authorization header if there is one
 * (RFC 6749 section 2.3.1), otherwise from the <code>client_id</code> and
 * <code>client_secret</code> parameters.
 */
public abstract class OAuthRequest {

  private final HttpServletRequest req;

  /** The client identifier and secret of a Basic Authorization header, <code>null</code> if none. */
  private final String[] basic;

  /**
   * @param req The servlet request.
   */
  protected OAuthRequest(HttpServletRequest req) {
    this.req = req;
    // Read once here, so later changes to the header do not change the credentials.
    this.basic = basicCredentials(req.getHeader("Authorization"));
  }

  /** @return The servlet request. */
  HttpServletRequest servletRequest() {
    return this.req;
  }

  /**
   * @param parameter The parameter.
   * @return Its value, <code>null</code> if the request does not have it.
   */
  public String getParameter(OAuthParameter parameter) {
    return this.req.getParameter(parameter.name());
  }

  /** @return The client identifier. */
  public String getClientId() {
    // When a Basic header parses, its identifier is used even if client_id is also given.
    return this.basic != null ? this.basic[0] : getParameter(OAuthParameter.client_id);
  }

  /** @return The client secret. */
  public String getClientSecret() {
    // The secret comes from the same source as the identifier, never one from each.
    return this.basic != null ? this.basic[1] : getParameter(OAuthParameter.client_secret);
  }

  /** @return The <code>redirect_uri</code> parameter. */
  public String getRedirectURI() {
    return getParameter(OAuthParameter.redirect_uri);
  }

  /** @return The scopes of the <code>scope</code> parameter, none if it is missing. */
  public Set<Scope> getScopes() {
    // The call passes null when the parameter is missing.
    return Scope.fromDelimitedString(getParameter(OAuthParameter.scope));
  }

  /** @return The Authorization header, <code>null</code> if none. */
  public String getAuthorizationHeader() {
    return this.req.getHeader("Authorization");
  }

  /**
   * @param header An Authorization header.
   * @return The identifier and secret of the Basic scheme, form-encoded then joined by a colon in
   *         base 64; <code>null</code> if the header is not of that form.
   */
  private static String[] basicCredentials(String header) {
    // "Basic " is matched in any case, so "basic " and "BASIC " also count.
    if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
    try {
      // Bad base 64 throws IllegalArgumentException, caught below.
      String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
      // The split is at the first colon, so only the secret may hold a raw colon; an identifier's
      // colon comes encoded as "%3A".
      int colon = pair.indexOf(':');
      if (colon < 0) return null;
      // Both parts are form-decoded as RFC 6749 section 2.3.1 asks, so "+" becomes a space and
      // "%2B" a plus.
      return new String[] {
          URLDecoder.decode(pair.substring(0, colon), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(colon + 1), StandardCharsets.UTF_8)};
    } catch (IllegalArgumentException ex) {
      // A malformed header counts as no header, so the credentials fall back to the parameters.
      return null;
    }
  }

}
