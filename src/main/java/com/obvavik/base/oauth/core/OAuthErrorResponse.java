package com.obvavik.base.oauth.core;

import javax.servlet.http.HttpServletResponse;

/**
 * An OAuth 2 error response (RFC 6749 sections 4.1.2.1 and 5.2): the <code>error</code>,
 * <code>error_description</code> and <code>state</code> parameters. With a realm, it also has
 * the <code>WWW-Authenticate</code> header of a protected resource (RFC 6750 section 3).
 */
public final class OAuthErrorResponse extends OAuthResponse {

  private String realm;

  /**
   * @param status The HTTP status.
   */
  public OAuthErrorResponse(int status) {
    super(status);
  }

  /**
   * @param ex The error to report.
   * @return This response.
   */
  public OAuthErrorResponse error(OAuthException ex) {
    // The constant's name is the wire value of the error parameter.
    this.parameters.put(OAuthParameter.error, ex.getError().name());
    // A null description or state leaves its parameter out, here and in the challenge below.
    if (ex.getDescription() != null) this.parameters.put(OAuthParameter.error_description, ex.getDescription());
    if (ex.getState() != null) this.parameters.put(OAuthParameter.state, ex.getState());
    return this;
  }

  /**
   * @param realm The realm of the protected resource.
   * @return This response.
   */
  public OAuthErrorResponse setRealm(String realm) {
    this.realm = realm;
    return this;
  }

  @Override
  public OAuthErrorResponse location(String location) {
    this.location = location;
    return this;
  }

  @Override
  protected void headers(HttpServletResponse res, int status) {
    super.headers(res, status);
    // Without a realm there is no challenge, only the status and cache headers.
    if (this.realm == null) return;
    // The challenge always starts with the realm; values are quoted strings.
    StringBuilder challenge = new StringBuilder("Bearer realm=\"").append(quoted(this.realm)).append('"');
    // State is left out of the challenge; only error and its description go in.
    for (OAuthParameter p : new OAuthParameter[] {OAuthParameter.error, OAuthParameter.error_description}) {
      String value = this.parameters.get(p);
      if (value != null) challenge.append(", ").append(p.name()).append("=\"").append(quoted(value)).append('"');
    }
    res.setHeader("WWW-Authenticate", challenge.toString());
  }

  private static String quoted(String s) {
    // Backslashes are doubled first; otherwise the backslashes added before quotes would be
    // doubled too.
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

}
