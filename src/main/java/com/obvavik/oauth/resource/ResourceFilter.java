/*
 * Protects resources with OAuth bearer tokens. If the Authorization header starts with "Bearer",
 * the request is parsed and its token is looked up through AccessTokenManager. A known, unexpired
 * token puts the member id and scope on the request before the chain continues. Other requests
 * pass on untouched. Failures become an OAuth error response in XML or JSON that carries the
 * realm; init can override the realm and destroy resets it.
 */
package com.obvavik.oauth.resource;

import com.obvavik.base.oauth.core.OAuthErrorResponse;
import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.common.oauth.HTTP;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Filter to protect REST resources.
 *
 */
public final class ResourceFilter implements Filter {

  /**
   * Logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceFilter.class);

  public static final String DEFAULT_REALM = "OAuth";

  /**
   * The realm for error responses.
   */
  private String realm = DEFAULT_REALM;

  public ResourceFilter() {
  }

  @Override
  public void init(FilterConfig config) {
    // optional realm
    String customRealm = config.getInitParameter("oauth-resource-realm");
    if (customRealm != null) {
      this.realm = customRealm;
    }
  }

  @Override
  public void destroy() {
    // Restoring the default means a later init without the parameter does not keep an old custom
    // realm.
    this.realm = DEFAULT_REALM;
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
      throws IOException, ServletException {
    doHttpFilter((HttpServletRequest) req, (HttpServletResponse) res, chain);
  }

  public String getRealm() {
    return this.realm;
  }

  public void doHttpFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
      throws IOException, ServletException {
    String authorization = req.getHeader(HTTP.Header.Authorization.toString());
    // This is only a prefix test; the scheme and token are checked more strictly when
    // ResourceRequest parses the request.
    if (authorization != null && authorization.startsWith("Bearer")) {
      filterBearer(req, res, chain);
    } else {
      // Delegate to next filter
      chain.doFilter(req, res);
    }
  }

  void filterBearer(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
      throws IOException, ServletException {
    // chain.doFilter runs inside this call, so runtime exceptions from parsing, token lookup or
    // downstream code are logged and turned into a server_error response.
    try {
      unsafeFilterBearer(req, res, chain);
    } catch (RuntimeException ex) {
      // log errors at the server level
      LOGGER.error("OAuth2 system error: {}", ex.getMessage(), ex);
      OAuthException error = OAuthException.error(OAuthErrorType.server_error);
      handleError(req, res, error);
    }
  }

  private void unsafeFilterBearer(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
      throws IOException, ServletException {
    try {
      ResourceRequest oauth = ResourceRequest.newInstance(req);

      // validate the access token
      String code = oauth.getAccessToken();
      AccessTokenManager manager = AccessTokenManager.singleton();
      AccessToken token = manager.get(code);
      // Unknown or expired tokens produce invalid_token with status 401, and the chain is not
      // called.
      if (token == null || token.hasExpired()) {
        throw OAuthException.error(OAuthErrorType.invalid_token).responseStatus(401);
      }

      // Stored as text; UserInfoServlet turns it back into a number with Long.valueOf.
      req.setAttribute(ResourceAttributes.RS_USERNAME_ATTRIBUTE, Long.toString(token.getMemberId()));
      req.setAttribute(ResourceAttributes.RS_SCOPE_ATTRIBUTE, token.scope());

      chain.doFilter(req, res);

    } catch (OAuthException ex) {
      handleError(req, res, ex);
    }
  }

  private void handleError(HttpServletRequest req, HttpServletResponse res, OAuthException ex) throws IOException {
    // The HTTP status comes from the exception, for example 401 for the invalid-token case above.
    OAuthErrorResponse response = new OAuthErrorResponse(ex.getResponseStatus()).error(ex).setRealm(this.realm);
    if (HTTP.expectsXML(req)) {
      response.toXMLMessage(res);
    } else {
      // (default is JSON)
      response.toJSONMessage(res);
    }
  }

}
