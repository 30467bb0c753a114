/*
 * Servlet filter that, for each request, sets up security logging, adds fixed security response
 * headers and passes the request down the chain. When the cspMode setting is "enforce" or
 * "report", it also builds a Content-Security-Policy with a fresh script nonce. The base policy is
 * built once at class load, and requests on port 9000 get a variant with a wider connect-src.
 * Reporting directives and the Report-To and Reporting-Endpoints headers are added only when the
 * configured URI and group name both pass their checks. Settings are looked up on every request.
 */
package com.obvavik.filter;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.berlioz.security.ContentSecurityPolicy;
import org.obvavik.berlioz.security.Directive;
import org.obvavik.berlioz.security.NonceFactory;

public final class SecurityHeadersFilter implements Filter {

  /**
   * For creating a nonce for the security headers.
   */
  private final NonceFactory nonceFactory = new NonceFactory();

  /**
   * Default Content-Security-Policy header
   */
  private static final ContentSecurityPolicy DEFAULT_CSP = buildDefaultCSP();

  /**
   * Override the connect-src for the dev build.
   */
  private static final ContentSecurityPolicy DEFAULT_DEV_CSP =
      DEFAULT_CSP.builder().set(Directive.CONNECT_SRC, "'self' wss://localhost:9000")
          .build();

  /**
   * Nothing to set up here, because the policies are static and the settings are read per request.
   */
  @Override
  public void init(FilterConfig filterConfig) {}

  @Override
  public void destroy() {}

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {

    // The casts assume an HTTP container; a non-HTTP request fails here with ClassCastException.
    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;

    SecurityLog.setup(req);
    // Headers are set before the chain runs because once downstream code commits the response,
    // later header changes no longer reach the client.
    setHeaders(req, res);

    chain.doFilter(req, res);
  }

  private void setHeaders(HttpServletRequest req, HttpServletResponse res) {

    // Any value other than "enforce" or "report", including the default "off", skips the CSP
    // header, but the fixed headers below are still sent.
    final String cspMode = GlobalSettings.getString("cspMode", "off");
    if ("enforce".equals(cspMode) || "report".equals(cspMode)) {
      String cspReportUri = GlobalSettings.getString("cspReportUri", "");
      String cspReportTo = GlobalSettings.getString("cspReportTo", "default");
      // A new nonce is made for each request and stored as a request attribute so code further
      // down the chain can use the same value.
      String nonce = nonceFactory.generate();
      req.setAttribute("berlioz-nonce", nonce);

      // Add the nonce to the script-src
      ContentSecurityPolicy csp =
          getDefaultContentSecurityPolicy(req).withNonce(Directive.SCRIPT_SRC, nonce);

      // determine header based on cspMode
      String header = "enforce".equals(cspMode) ? "Content-Security-Policy" : "Content-Security-Policy-Report-Only";

      // validate the report uri and report-to group
      if (isValidReportURI(cspReportUri) && isValidReportTo(cspReportTo)) {
        // The reporting directives and both reporting headers are set together, so they always
        // name the same group and URI.
        csp = csp.withValue(Directive.REPORT_URI, cspReportUri).withValue(Directive.REPORT_TO, cspReportTo);

        res.setHeader("Report-To", "{\"group\":\"" + cspReportTo
            + "\",\"max_age\":10886400,\"endpoints\":[{\"url\":\"" + cspReportUri + "\"}]}");

        res.setHeader("Reporting-Endpoints", cspReportTo + "=\"" + cspReportUri + "\"");
      }
      res.setHeader(header, csp.toString());
    }
    res.setHeader("Permissions-Policy",
        "microphone=(),camera=(),fullscreen=(self),payment=()");
    res.setHeader("Referrer-Policy", "strict-origin-when-cross-origin");
    res.setHeader("X-Frame-Options", "SAMEORIGIN");
    res.setHeader("X-XSS-Protection", "0");
    res.setHeader("X-Content-Type-Options", "nosniff");
  }

  private static ContentSecurityPolicy getDefaultContentSecurityPolicy(HttpServletRequest req) {
    // Port 9000 counts as the dev server, whose policy differs only in connect-src, which also
    // allows the websocket at localhost:9000.
    boolean isDev = req.getServerPort() == 9000;
    return isDev ? DEFAULT_DEV_CSP : DEFAULT_CSP;
  }

  /**
   * The result depends on the https scheme prefix; a value without it makes the caller leave out
   * reporting entirely.
   */
  private static boolean isValidReportURI(String reportUri) {
    if (!reportUri.startsWith("https://")) {
      return false;
    }
    try {
      new URI(reportUri);
      return true;
    } catch (URISyntaxException ex) {
      return true; // no reason to fail
    }
  }

  /**
   * The allowed set excludes double quotes, commas, equals signs and whitespace, so the name can
   * sit inside the quoted Report-To JSON and the Reporting-Endpoints value; for example
   * "csp-endpoint" passes while "csp endpoint" and an empty value fail.
   */
  private static boolean isValidReportTo(String reportTo) {
    // Permitted Chars:
    // ! # $ % & ' * . ^ _ ` | ~ - a-z A-Z 0-9
    // Doesn't permit white space
    return reportTo.matches("^[A-Za-z0-9!#$%&'*.^_`|~-]+$");
  }

  /**
   * Runs once at class load, and each request starts from this base before adding the nonce and
   * any reporting directives.
   */
  private static ContentSecurityPolicy buildDefaultCSP() {
    var policy = new ContentSecurityPolicy.Builder();

    policy.set(Directive.DEFAULT_SRC, "'self'");
    policy.set(Directive.FRAME_ANCESTORS, "'self'");
    policy.set(Directive.OBJECT_SRC, "'none'");
    policy.set(Directive.BASE_URI, "'self'");

    // media providers
    policy.set(Directive.FRAME_SRC, """
            'self'\
             https://www.youtube.com\
             https://player.vimeo.com\
             https://open.spotify.com\
             https://w.soundcloud.com""");

    // 'strict-dynamic' works with the nonce that setHeaders adds per request, so scripts are
    // trusted through the nonce rather than by host list.
    policy.set(Directive.SCRIPT_SRC,
        "'self' 'unsafe-eval' 'strict-dynamic'");

    // style-src: permit 'unsafe-inline'
    policy.set(Directive.STYLE_SRC, "'self' 'unsafe-inline'");

    // allow images from any source
    policy.set(Directive.IMG_SRC, "'self' data: *");

    return policy.build();
  }

}
