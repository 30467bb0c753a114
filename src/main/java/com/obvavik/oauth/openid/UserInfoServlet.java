/*
 * Serves the user's claims as JSON to callers that hold a valid bearer token. Each GET or POST
 * goes through a ResourceFilter owned by the servlet. A ServletWrapper acts as the filter chain,
 * so the filter's next step is fetchUserInfo. The filter stores the token's member id and scope as
 * request attributes. fetchUserInfo reads them back, loads claims for that member and those scopes
 * from the database, adds registered claims and writes the result. ServletConfigWrapper lets the
 * filter read this servlet's init parameters, so init must run before any request is handled.
 */
package com.obvavik.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTClaim;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.base.oauth.openid.ClaimsProvider;
import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.oauth.Scope;
import com.obvavik.oauth.resource.ResourceAttributes;
import com.obvavik.oauth.resource.ResourceFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An OAuth protected Servlet that returns the user information.
 *
 */
public final class UserInfoServlet extends HttpServlet {

  /**
   * A single filter instance serves all requests; its realm is set in init and reset in destroy.
   */
  private final ResourceFilter protection = new ResourceFilter();

  @Override
  public void init(ServletConfig config) {
    // Wrapping the config lets the filter read "oauth-resource-realm" from this servlet's init
    // parameters.
    this.protection.init(new ServletConfigWrapper(config));
  }

  @Override
  public void destroy() {
    this.protection.destroy();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // A new chain is built per request; its doFilter calls fetchUserInfo, so claims are written
    // only when the filter passes the request on.
    FilterChain chain = new ServletWrapper(this);
    this.protection.doFilter(req, res, chain);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    FilterChain chain = new ServletWrapper(this);
    this.protection.doFilter(req, res, chain);
  }

  private void fetchUserInfo(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String subject = (String)req.getAttribute(ResourceAttributes.RS_USERNAME_ATTRIBUTE);
    String scope = (String)req.getAttribute(ResourceAttributes.RS_SCOPE_ATTRIBUTE);
    // The filter passes requests without a Bearer Authorization header straight to the chain
    // without setting these attributes, so those requests end here with status 503.
    if (subject == null || scope == null) {
      res.sendError(503);
      return;
    }
    // The filter writes this attribute with Long.toString, so it parses back to the same member
    // id.
    Long memberId = Long.valueOf(subject); // The token's member, as ResourceFilter sets it
    Set<Scope> scopes = Scope.fromDelimitedString(scope);
    try (Database db = Database.open()) { // REVIEW Same database connection as for protection filter
      ClaimsProvider provider = new ClaimsProvider();
      JWTClaimSet claimset = provider.getClaims(db, memberId, scopes);
      // add registered claims
      claimset.setIssuer("https://self-issued.me");
      claimset.setSubject(subject);
      claimset.setAudience("oauth2.client"); // REVIEW Missing information about the client
      // Expiry is in epoch seconds, one hour ahead: at 1,700,000,000,000 ms it is 1,700,000,000 +
      // 3600 = 1,700,003,600.
      claimset.add(new JWTClaim(JWTClaim.Registered.exp, System.currentTimeMillis() / 1000 + 3600));
      claimset.setIssuedAtToNow();
      // Output the user info as JSON
      res.setCharacterEncoding("utf-8");
      res.setContentType("application/json; charset=utf-8");
      PrintWriter writer = res.getWriter();
      writer.write(claimset.toJSON());

    } catch (OpenDatabaseException ex) {
      // If the database cannot be opened, the response is 502 and no claims are written.
      res.sendError(502); // bad gateway
    }
  }

  private static class ServletWrapper implements FilterChain {

    private final UserInfoServlet servlet;

    public ServletWrapper(UserInfoServlet servlet) {
      this.servlet = servlet;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res) throws IOException {
      // The casts hold because the filter has already cast the request and response to their HTTP
      // types.
      this.servlet.fetchUserInfo((HttpServletRequest) req, (HttpServletResponse) res);
    }

  }

  private static class ServletConfigWrapper implements FilterConfig {

    private final ServletConfig config;

    public ServletConfigWrapper(ServletConfig config) {
      this.config = config;
    }

    @Override
    public ServletContext getServletContext() {
      return this.config.getServletContext();
    }

    @Override
    public Enumeration<String> getInitParameterNames() {
      return this.config.getInitParameterNames();
    }

    @Override
    public String getInitParameter(String name) {
      return this.config.getInitParameter(name);
    }

    @Override
    public String getFilterName() {
      // The filter's name is reported as the servlet's name.
      return this.config.getServletName();
    }

  }

}
