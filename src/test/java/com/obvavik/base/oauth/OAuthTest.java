/*
 * Drives the OAuth error, redirect, token-request and code classes against hand-built servlet
 * proxies and checks what they write or throw. The request helper answers only the method, the
 * parameters and the Authorization header. FakeResponse's proxy records the status, headers and
 * body. Any other servlet call throws UnsupportedOperationException, so each test also fixes which
 * servlet methods the code under test may use. Errors are checked as JSON bodies, Bearer
 * challenges and query redirects, token requests by the error type of each refusal, and codes by
 * CodeManager's client-bound, one-time consumption.
 */
package com.obvavik.base.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvavik.base.oauth.core.OAuthErrorResponse;
import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.db.oauth.Scope;
import com.obvavik.oauth.authorizer.AuthorizationResponse;
import com.obvavik.oauth.authorizer.TokenRequest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The OAuth 2 rules the OAuth job rests on: errors and redirections as RFC 6749 writes them, token
 * requests read and checked, codes used once.
 */
class OAuthTest {

  @Test
  void errorsAndRedirectionsAsRfc6749WritesThem() throws Exception {
    // The state chained onto the exception is written as the last JSON member, after error and
    // error_description.
    OAuthException ex = OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token rejected").state("s1");
    assertEquals(400, ex.getResponseStatus());
    FakeResponse res = new FakeResponse();
    // The response takes its status from the exception, so the 400 asserted next comes from the
    // invalid_grant type rather than from a literal.
    new OAuthErrorResponse(ex.getResponseStatus()).error(ex).toJSONMessage(res.proxy());
    assertEquals(400, res.status);
    assertEquals("no-store", res.headers.get("Cache-Control"));
    // The body has a fixed member order (error, error_description, state) and no whitespace, so
    // any change to the writer's layout breaks this string comparison.
    assertEquals("{\"error\":\"invalid_grant\",\"error_description\":\"Refresh token rejected\",\"state\":\"s1\"}", res.body.toString());

    // A protected resource's error: 401 and the Bearer challenge
    res = new FakeResponse();
    // With no description given, the error type's own description is used; it appears verbatim in
    // the challenge checked below.
    OAuthException invalid = OAuthException.error(OAuthErrorType.invalid_token);
    // The realm makes the writer add a WWW-Authenticate challenge; the 401 again comes from the
    // exception's status.
    new OAuthErrorResponse(invalid.getResponseStatus()).error(invalid).setRealm("OAuth").toJSONMessage(res.proxy());
    assertEquals(401, res.status);
    assertEquals("Bearer realm=\"OAuth\", error=\"invalid_token\", error_description=\"" + OAuthErrorType.invalid_token.description() + "\"",
        res.headers.get("WWW-Authenticate"));

    // A code goes back in the query of the client's redirect URI, with the state
    res = new FakeResponse();
    // The state "a b" and the scope "openid profile" are form-encoded with plus signs for spaces,
    // and the existing query x=1 is kept.
    new AuthorizationResponse(302, "a b").setCode("c0de").setScope("openid profile").location("https://app.example/cb?x=1").toQueryMessage(res.proxy());
    assertEquals(302, res.status);
    // The new parameters are appended after an ampersand in the order scope, code, state.
    assertEquals("https://app.example/cb?x=1&scope=openid+profile&code=c0de&state=a+b", res.headers.get("Location"));
    // An error redirected with a status that is not a redirection still redirects
    res = new FakeResponse();
    // The status is given as 500, yet the assertion below expects 302, so toQueryMessage writes a
    // redirection status whenever it sends a Location.
    new OAuthErrorResponse(500).error(OAuthException.error(OAuthErrorType.server_error)).location("https://app.example/cb").toQueryMessage(res.proxy());
    assertEquals(302, res.status);
    // Only the prefix is compared: the URI had no query, so the error opens one with a question
    // mark, and the description text is left unchecked.
    assertEquals(0, res.headers.get("Location").indexOf("https://app.example/cb?error=server_error&error_description="));
  }

  @Test
  void tokenRequestsAreReadAndChecked() throws Exception {
    // Client credentials in a Basic header, form-encoded (RFC 6749 section 2.3.1)
    Map<String, String> params = new HashMap<>(Map.of("grant_type", "client_credentials"));
    // The id is form-encoded before Base64. The %3A must decode to a colon inside the id, while
    // the first raw colon still separates id from secret, giving my:client and s3cret.
    String basic = "Basic " + Base64.getEncoder().encodeToString("my%3Aclient:s3cret".getBytes(StandardCharsets.UTF_8));
    TokenRequest req = TokenRequest.newInstance(request("POST", params, basic));
    assertSame(GrantType.client_credentials, req.getGrantType());
    assertEquals("my:client", req.getClientId());
    assertEquals("s3cret", req.getClientSecret());

    // A missing Authorization header gives invalid_client, while good credentials sent with GET
    // give invalid_request, so the method is checked too.
    assertSame(OAuthErrorType.invalid_client, refused("POST", params, null).getError());
    assertSame(OAuthErrorType.invalid_request, refused("GET", params, basic).getError());
    // The authorization_code grant needs a code parameter, and the map has none, so the exact
    // description of the refusal is checked as well as its type.
    params.put("grant_type", "authorization_code");
    OAuthException missing = refused("POST", params, basic);
    assertSame(OAuthErrorType.invalid_request, missing.getError());
    assertEquals("Missing code parameter value", missing.getDescription());
    params.put("grant_type", "implicit");
    assertSame(OAuthErrorType.unsupported_grant_type, refused("POST", params, basic).getError());
  }

  @Test
  void authorizationCodesAreUsedOnceByTheirClient() throws Exception {
    // The singleton's state outlives this test, so only the code issued here is used.
    CodeManager codes = CodeManager.singleton();
    // The arguments are client id, redirect URI, member id and scope string, as the later checks
    // on scopes, member id and matching show. The returned string is the key for get and
    // consumeIfMatch.
    String code = codes.issue("0123456789abcdef", "https://app.example/cb", 7L, "openid");
    AuthorizationCode issued = codes.get(code);
    assertEquals(EnumSet.of(Scope.OPENID), issued.getScopes());
    // A fresh code allows 600 seconds and has not yet expired.
    assertEquals(600, issued.maxAge(TimeUnit.SECONDS));
    assertFalse(issued.hasExpired());
    // Another redirect URI or client: refused, and the code stays for its client
    assertNull(codes.consumeIfMatch(code, "0123456789abcdef", "https://evil.example/cb"));
    // These refusals do not consume the code, since the matching call right after still returns
    // it.
    assertNull(codes.consumeIfMatch(code, "fedcba9876543210", "https://app.example/cb"));
    AuthorizationCode used = codes.consumeIfMatch(code, "0123456789abcdef", "https://app.example/cb");
    assertNotNull(used);
    assertEquals(7L, used.getMemberId());
    // The second matching call returns null because the first one removed the code.
    assertNull(codes.consumeIfMatch(code, "0123456789abcdef", "https://app.example/cb"));
  }

  private static OAuthException refused(String method, Map<String, String> params, String authorization) {
    // Returns the thrown exception so callers can inspect its error and description. The test
    // fails if newInstance returns normally.
    return assertThrows(OAuthException.class, () -> TokenRequest.newInstance(request(method, params, authorization)));
  }

  /** A request with these parameters (each given once) and Authorization header. */
  private static HttpServletRequest request(String method, Map<String, String> params, String authorization) {
    // getParameterValues returns a one-element array or null, so it always agrees with
    // getParameter for the same name.
    return (HttpServletRequest) Proxy.newProxyInstance(OAuthTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        (p, m, args) -> switch (m.getName()) {
          case "getMethod" -> method;
          case "getParameter" -> params.get((String) args[0]);
          case "getParameterValues" -> params.containsKey((String) args[0]) ? new String[] {params.get((String) args[0])} : null;
          case "getHeader" -> "Authorization".equals(args[0]) ? authorization : null;
          default -> throw new UnsupportedOperationException(m.getName());
        });
  }

  /** Keeps the status, headers and body written to a response. */
  private static final class FakeResponse {
    /**
     * The last value passed to setStatus, or 0 if it was never called.
     */
    int status;
    /**
     * A later write of the same name replaces the earlier value.
     */
    final Map<String, String> headers = new HashMap<>();
    final StringWriter body = new StringWriter();

    HttpServletResponse proxy() {
      return (HttpServletResponse) Proxy.newProxyInstance(OAuthTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
          (p, m, args) -> switch (m.getName()) {
            case "setStatus" -> {
              this.status = (Integer) args[0];
              yield null;
            }
            case "setHeader", "setContentType" -> {
              // setHeader passes a name and a value, and setContentType only a value, stored under
              // Content-Type. In both cases the value is the last argument.
              this.headers.put(args.length > 1 ? (String) args[0] : "Content-Type", (String) args[args.length - 1]);
              yield null;
            }
            // Each call wraps the same StringWriter, so everything printed gathers in body.
            case "getWriter" -> new PrintWriter(this.body, true);
            default -> throw new UnsupportedOperationException(m.getName());
          });
    }
  }
}
