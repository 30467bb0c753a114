package com.obvavik.base.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvavik.base.oauth.core.OAuthErrorResponse;
import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.jwt.JWTAlgorithm;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.oauth.openid.ClaimsProvider;
import com.obvavik.base.oauth.openid.IDToken;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.db.Database;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.oauth.Scope;
import com.obvavik.oauth.authorizer.AuthorizationResponse;
import com.obvavik.oauth.authorizer.TokenRequest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The OAuth 2 / OpenID rules the OAuth job rests on: ID tokens signed with the client secret,
 * errors and redirections as RFC 6749 writes them, token requests read and checked, codes used once.
 */
class OAuthTest {

  private static final ObjectMapper JSON = new ObjectMapper();

  @Test
  void idTokenIsSignedAndATamperedOneIsRefused() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    JWTClaimSet claims;
    try (Database db = Database.open()) {
      claims = new ClaimsProvider().getClaims(db, fixture.memberId, EnumSet.of(Scope.OPENID, Scope.PROFILE, Scope.EMAIL));
    }
    byte[] secret = "client-secret".getBytes(StandardCharsets.UTF_8);
    String token = new IDToken.Builder(claims).iss("https://self-issued.me").sub(fixture.memberId.toString())
        .aud("0123456789abcdef").exp(2_000_000_000L).build(JWTAlgorithm.HS256, secret).token();

    String[] parts = token.split("\\.");
    assertEquals(3, parts.length);
    assertEquals("HS256", decode(parts[0]).path("alg").asText());
    JsonNode payload = decode(parts[1]);
    assertEquals(fixture.memberId.toString(), payload.path("sub").asText());
    assertEquals("0123456789abcdef", payload.path("aud").asText());
    assertEquals(2_000_000_000L, payload.path("exp").asLong());
    assertEquals(System.currentTimeMillis() / 1000, payload.path("iat").asLong(), 5);
    assertEquals("jsmith", payload.path("preferred_username").asText());
    assertEquals("jsmith Test", payload.path("name").asText());
    assertEquals("jsmith@example.org", payload.path("email").asText());

    // Verified with the secret; refused with a changed payload or another key
    assertTrue(verifies(parts[0] + '.' + parts[1], parts[2], secret));
    String forged = Base64.getUrlEncoder().withoutPadding().encodeToString(JSON.writeValueAsBytes(((ObjectNode) payload).put("sub", "1")));
    assertFalse(verifies(parts[0] + '.' + forged, parts[2], secret));
    assertFalse(verifies(parts[0] + '.' + parts[1], parts[2], "other".getBytes(StandardCharsets.UTF_8)));

    // Without the profile and email scopes, no claim about the member
    try (Database db = Database.open()) {
      assertEquals("{}", new ClaimsProvider().getClaims(db, fixture.memberId, EnumSet.of(Scope.OPENID)).toJSON());
    }
  }

  @Test
  void errorsAndRedirectionsAsRfc6749WritesThem() throws Exception {
    OAuthException ex = OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token rejected").state("s1");
    assertEquals(400, ex.getResponseStatus());
    FakeResponse res = new FakeResponse();
    new OAuthErrorResponse(ex.getResponseStatus()).error(ex).toJSONMessage(res.proxy());
    assertEquals(400, res.status);
    assertEquals("no-store", res.headers.get("Cache-Control"));
    assertEquals("{\"error\":\"invalid_grant\",\"error_description\":\"Refresh token rejected\",\"state\":\"s1\"}", res.body.toString());

    // A protected resource's error: 401 and the Bearer challenge
    res = new FakeResponse();
    OAuthException invalid = OAuthException.error(OAuthErrorType.invalid_token);
    new OAuthErrorResponse(invalid.getResponseStatus()).error(invalid).setRealm("OAuth").toJSONMessage(res.proxy());
    assertEquals(401, res.status);
    assertEquals("Bearer realm=\"OAuth\", error=\"invalid_token\", error_description=\"" + OAuthErrorType.invalid_token.description() + "\"",
        res.headers.get("WWW-Authenticate"));

    // A code goes back in the query of the client's redirect URI, with the state
    res = new FakeResponse();
    new AuthorizationResponse(302, "a b").setCode("c0de").setScope("openid profile").location("https://app.example/cb?x=1").toQueryMessage(res.proxy());
    assertEquals(302, res.status);
    assertEquals("https://app.example/cb?x=1&scope=openid+profile&code=c0de&state=a+b", res.headers.get("Location"));
    // An error redirected with a status that is not a redirection still redirects
    res = new FakeResponse();
    new OAuthErrorResponse(500).error(OAuthException.error(OAuthErrorType.server_error)).location("https://app.example/cb").toQueryMessage(res.proxy());
    assertEquals(302, res.status);
    assertEquals(0, res.headers.get("Location").indexOf("https://app.example/cb?error=server_error&error_description="));
  }

  @Test
  void tokenRequestsAreReadAndChecked() throws Exception {
    // Client credentials in a Basic header, form-encoded (RFC 6749 section 2.3.1)
    Map<String, String> params = new HashMap<>(Map.of("grant_type", "client_credentials"));
    String basic = "Basic " + Base64.getEncoder().encodeToString("my%3Aclient:s3cret".getBytes(StandardCharsets.UTF_8));
    TokenRequest req = TokenRequest.newInstance(request("POST", params, basic));
    assertSame(GrantType.client_credentials, req.getGrantType());
    assertEquals("my:client", req.getClientId());
    assertEquals("s3cret", req.getClientSecret());

    assertSame(OAuthErrorType.invalid_client, refused("POST", params, null).getError());
    assertSame(OAuthErrorType.invalid_request, refused("GET", params, basic).getError());
    params.put("grant_type", "authorization_code");
    OAuthException missing = refused("POST", params, basic);
    assertSame(OAuthErrorType.invalid_request, missing.getError());
    assertEquals("Missing code parameter value", missing.getDescription());
    params.put("grant_type", "implicit");
    assertSame(OAuthErrorType.unsupported_grant_type, refused("POST", params, basic).getError());
  }

  @Test
  void authorizationCodesAreUsedOnceByTheirClient() throws Exception {
    CodeManager codes = CodeManager.singleton();
    String code = codes.issue("0123456789abcdef", "https://app.example/cb", 7L, "openid");
    AuthorizationCode issued = codes.get(code);
    assertEquals(EnumSet.of(Scope.OPENID), issued.getScopes());
    assertEquals(600, issued.maxAge(TimeUnit.SECONDS));
    assertFalse(issued.hasExpired());
    // Another redirect URI or client: refused, and the code stays for its client
    assertNull(codes.consumeIfMatch(code, "0123456789abcdef", "https://evil.example/cb"));
    assertNull(codes.consumeIfMatch(code, "fedcba9876543210", "https://app.example/cb"));
    AuthorizationCode used = codes.consumeIfMatch(code, "0123456789abcdef", "https://app.example/cb");
    assertNotNull(used);
    assertEquals(7L, used.getMemberId());
    assertNull(codes.consumeIfMatch(code, "0123456789abcdef", "https://app.example/cb"));
  }

  private static OAuthException refused(String method, Map<String, String> params, String authorization) {
    return assertThrows(OAuthException.class, () -> TokenRequest.newInstance(request(method, params, authorization)));
  }

  private static JsonNode decode(String part) throws Exception {
    return JSON.readTree(Base64.getUrlDecoder().decode(part));
  }

  /** Whether the signature is the HMAC-SHA256 of the data with the key (RFC 7515 appendix A.1). */
  private static boolean verifies(String data, String signature, byte[] key) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return MessageDigest.isEqual(mac.doFinal(data.getBytes(StandardCharsets.US_ASCII)), Base64.getUrlDecoder().decode(signature));
  }

  /** A request with these parameters (each given once) and Authorization header. */
  private static HttpServletRequest request(String method, Map<String, String> params, String authorization) {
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
    int status;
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
              this.headers.put(args.length > 1 ? (String) args[0] : "Content-Type", (String) args[args.length - 1]);
              yield null;
            }
            case "getWriter" -> new PrintWriter(this.body, true);
            default -> throw new UnsupportedOperationException(m.getName());
          });
    }
  }
}
