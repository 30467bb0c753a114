package com.obvavik.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.service.TestServer;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The OAuth job through the dispatcher: an administrator creates a client for a member, issues it
 * an access token, reads it back and revokes it, issues an authorization code and reads it back
 * (the client exchanging it with a wrong secret is refused), then deletes the client with what was
 * issued to it.
 */
class OAuthJobTest {

  private static final String XML = "application/xml";

  @Test
  void clientTokensAndCodesFromCreationToDeletion() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    Long admin = fixture.adminId;
    String name = "OAuth job " + UUID.randomUUID();
    HttpResponse<String> created = TestServer.postBehindLicence("/api/create-client?member=jsmith&scope=openid&name="
        + enc(name) + "&redirect-uri=" + enc("https://app.example/cb"), XML, admin);
    // Tokens and codes are issued by hand only with this setting (set once the server has loaded its settings)
    Settings.set(SettingsFile.GLOBAL, "manualTokenCreation", "true");
    try {
      assertEquals(201, created.statusCode(), created.body());
      Element registration = TestServer.xml(created.body());
      String secret = registration.getAttribute("secret");
      String id = ((Element) registration.getElementsByTagName("client").item(0)).getAttribute("identifier");
      try (Database db = Database.open()) {
        Client client = OAuthQuery.getClientByName(db, name);
        assertEquals(id, client.getIdentifier());
        assertTrue(client.isClientSecret(secret));
        assertEquals(fixture.memberId, client.getMember().getId());
      }

      // An access token for the member, read back, giving the member's OpenID claims, then revoked
      HttpResponse<String> issued = TestServer.postBehindLicence("/api/issue-access-token?client-identifier=" + id
          + "&scope=openid+email&member-id=" + fixture.memberId, XML, admin);
      assertEquals(201, issued.statusCode(), issued.body());
      String token = ((Element) TestServer.xml(issued.body()).getElementsByTagName("access-token").item(0)).getAttribute("token");
      AccessToken held = AccessTokenManager.singleton().getIfMatch(token, id);
      assertEquals(fixture.memberId, held.getMemberId());
      HttpResponse<String> info = TestServer.behindLicence("/api/get-token-info?token-type=access_token&token=" + token, "application/json", admin);
      JsonNode read = new ObjectMapper().readTree(info.body()).path("access-token");
      assertEquals(id, read.path("client-id").asText());
      assertEquals("openid email", read.path("scope").asText());
      HttpResponse<String> userinfo = TestServer.getWithToken("/ps/oauth/userinfo", "application/json", token);
      assertEquals(200, userinfo.statusCode(), userinfo.body());
      assertEquals("jsmith@example.org", new ObjectMapper().readTree(userinfo.body()).path("email").asText(), userinfo.body());
      assertEquals(200, TestServer.postBehindLicence("/api/revoke-access-token?token=" + token, XML, admin).statusCode());
      assertNull(AccessTokenManager.singleton().get(token));
      // Another, revoked by the revocation endpoint
      HttpResponse<String> other = TestServer.postBehindLicence("/api/issue-access-token?client-identifier=" + id
          + "&scope=openid&member-id=" + fixture.memberId, XML, admin);
      String second = ((Element) TestServer.xml(other.body()).getElementsByTagName("access-token").item(0)).getAttribute("token");
      HttpResponse<String> revoked = TestServer.servlet(HttpClient.newHttpClient(), HttpRequest.newBuilder(TestServer.uri("/ps/oauth/revoke"))
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString("token_type_hint=access_token&token=" + enc(second))), admin, HttpResponse.BodyHandlers.ofString());
      assertEquals(200, revoked.statusCode(), revoked.body());
      assertNull(AccessTokenManager.singleton().get(second));

      // An authorization code for the client's redirect URI, read back
      HttpResponse<String> code = TestServer.postBehindLicence("/api/issue-authorization-code?client-identifier=" + id
          + "&member-id=" + fixture.memberId, XML, admin);
      assertEquals(201, code.statusCode(), code.body());
      String value = ((Element) TestServer.xml(code.body()).getElementsByTagName("authorization-code").item(0)).getAttribute("code");
      Element codeInfo = TestServer.xml(TestServer.behindLicence("/api/get-authorization-code-info?code=" + value, XML, admin).body());
      assertEquals("https://app.example/cb", codeInfo.getAttribute("redirect-uri"));
      assertEquals(fixture.memberId.toString(), codeInfo.getAttribute("member-id"));
      // Listed in JSON after a purge: the purge time is a field of the list, its array holds the codes
      assertEquals(200, TestServer.postBehindLicence("/api/purge-authorization-codes", XML, admin).statusCode());
      HttpResponse<String> codes = TestServer.behindLicence("/api/list-authorization-codes", "application/json", admin);
      JsonNode list = new ObjectMapper().readTree(codes.body()).path("authorization-codes");
      assertTrue(list.path("last-purged").isTextual(), codes.body());
      assertTrue(list.path("authorization-codes").findValuesAsText("code").contains(value), codes.body());
      // Exchanged by the client with a wrong secret: refused
      String basic = Base64.getEncoder().encodeToString((id + ":" + secret + "x").getBytes(StandardCharsets.UTF_8));
      HttpResponse<String> wrong = HttpClient.newHttpClient().send(HttpRequest.newBuilder(TestServer.uri("/ps/oauth/token"))
          .header("Authorization", "Basic " + basic).header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&code=" + value + "&redirect_uri=" + enc("https://app.example/cb")))
          .build(), HttpResponse.BodyHandlers.ofString());
      assertTrue(wrong.body().contains("Incorrect credentials"), wrong.body());

      // Deleting the client takes its codes with it
      assertEquals(200, TestServer.postBehindLicence("/api/delete-client?client=" + id, XML, admin).statusCode());
      assertNull(CodeManager.singleton().get(value));
      try (Database db = Database.open()) {
        assertNull(OAuthQuery.getClientByName(db, name));
      }
    } finally {
      Settings.remove(SettingsFile.GLOBAL, "manualTokenCreation");
    }
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
