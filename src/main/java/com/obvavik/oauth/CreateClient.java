/*
 * Registers a new OAuth client for a member and returns it, with its secret, as XML or JSON.
 * Naming an explicit member or identifier switches the permission check from the member's own
 * OAuth view check to the manage-OAuth check. process applies the per-member and server limits,
 * then name uniqueness and each parameter check in turn, setting fields on a new Client as it
 * goes. Any failure sets a 400 error and returns before client.insert is reached. After the
 * insert, the client's URI is added as a CORS origin.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.CORS;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.Scope;
import com.obvavik.oauth.util.MemberErrorID;
import com.obvavik.oauth.util.Members;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Creates an OAuth client.
 */
@Requires(member = true, parameters = "name")
@Output(types = {OutputType.XML, OutputType.JSON})
public final class CreateClient implements Generator, SingleCheck {

  /**
   * The maximum number of clients which can be registered by a specific member.
   */
  public static final int MAX_MEMBER_CLIENTS = 10;

  /**
   * The maximum number of clients for the server.
   */
  public static final int MAX_SERVER_CLIENTS = 1000;

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Specifying a member or an identifier requires the manageOAuth permission
    if (req.getParameter(StandardParameters.member) != null || req.getParameter(StandardParameters.identifier) != null)
      return new ManageOAuthCheck(req.getHttpServletRequest());
    else
      return new ViewOAuthMemberCheck(req.getMember());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    String name = req.getParameter(StandardParameters.name);
    String identifier = req.getParameter(StandardParameters.identifier); // allows a specific identifier to be specified
    Database db = req.getDatabase();

    // get the member the client is for
    Member member = Members.getMember(req);
    // When no member can be resolved for the request, it ends with MEMBER_NOT_FOUND and nothing is
    // created.
    if (member == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    // is member administrator?
    if (!MemberRule.isAdministrator(db, member)) {

      // check client count for member
      List<Client> clients = OAuthQuery.listClientsByMemberID(db, member.getId());
      // Administrators skip this per-member limit. The test is >=, so a member who already has 10
      // clients is refused an eleventh.
      if (clients.size() >= MAX_MEMBER_CLIENTS) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Maximum number of clients for this member has been reached.");
        return;
      }
    }

    // check client count for server
    if (OAuthQuery.getClientCount(db) >= MAX_SERVER_CLIENTS) {
      // The server-wide cap of 1000 is checked for every caller, administrators included.
      res.setError(GeneratorStatus.BAD_REQUEST, "Maximum number of clients for server has been reached.");
      return;
    }

    // Check if name client already exists
    Client client = OAuthQuery.getClientByName(db, name);
    // Client names must be unique, so an existing client with the same name is refused before a
    // new one is created.
    if (client != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Client already exists");
      return;
    }

    // Create new client
    client = Client.create(db);
    // Every early return from here on happens before client.insert is called at the end.
    client.setName(name);

    // Specific identifier allowed?
    if (!Strings.isEmpty(identifier)) {
      // Identifier already exists?
      if (OAuthQuery.getClientByIdentifier(db, identifier) != null ) {
        // A supplied identifier is checked against existing clients before its format is
        // validated. Without one, setIdentifier is never called.
        res.setError(GeneratorStatus.BAD_REQUEST, "Client already exists");
        return;
      }
      // Validate ID
      if (!Client.isValidIdentifier(identifier)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Identifier must be a 16 digit hexadecimal number");
        return;
      }
      // Use given ID
      client.setIdentifier(identifier);
    }

    // Set redirect URL
    String redirectURI = req.getParameter(StandardParameters.redirect_uri);
    URI uri = null;
    // uri stays null when redirect_uri is missing or empty. Parsing it serves only to reject bad
    // syntax and to derive the default client URI.
    if (redirectURI != null && redirectURI.length() > 0) {
      try {
        uri = new URI(redirectURI);
      } catch (URISyntaxException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Malformed redirect uri");
        return;
      }
      // The raw string is stored, not the parsed URI. Unless client_uri is given, the client URI
      // defaults to the redirect's scheme plus authority, so its path and query are dropped and
      // only scheme, host and port remain. With no redirect URI, it defaults to an empty string.
      client.setRedirectURI(redirectURI);
    }

    // Set "home URL"
    client.setClientURI(req.getParameter(StandardParameters.client_uri, uri != null ? uri.getScheme() + "://" + uri.getAuthority() : ""));

    // Set the grant type
    String grantType = req.getParameter(StandardParameters.grant_type, "authorization_code");
    GrantType grant;
    try {
      // GrantType.valueOf needs the exact enum constant name, case included. The default is
      // authorization_code.
      grant = GrantType.valueOf(grantType);
    } catch (IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid grant type");
      return;
    }
    client.setGrant(grant);

    // Generate secret (128 bits encoded in base 64 w/ URL characters)
    String secret = req.getParameter(StandardParameters.client_secret, Passwords.randomBytes(16, BinaryFormat.BASE_64_URL));
    // Unless client_secret is supplied, the secret is 16 random bytes (128 bits) in URL-safe base
    // 64. An empty supplied secret is not set on the client, but it is still echoed in the
    // response.
    if (secret != null && secret.length() > 0)
      client.setActualSecret(secret);

    long tokenMaxAge   = req.getParameter(StandardParameters.access_token_max_age, Client.DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS);
    // Only authorization_code and password grants get a refresh token max age. For any other grant
    // it stays 0.
    long refreshPeriod = 0;

    // Set refresh token max age
    if (grant == GrantType.authorization_code || grant == GrantType.password)
      refreshPeriod = req.getParameter(StandardParameters.refresh_token_max_age, Client.DEFAULT_REFRESH_TOKEN_MAX_AGE_SECONDS);

    client.setAccessTokenMaxAge(tokenMaxAge,   TimeUnit.SECONDS);
    client.setRefreshTokenMaxAge(refreshPeriod, TimeUnit.SECONDS);

    // Ensure scope is validated
    String scope = req.getParameter(StandardParameters.scope);
    if (scope == null || scope.trim().isEmpty()) {
      scope = "all";
    }
    // Any value that Scope.fromDelimitedString maps to UNKNOWN rejects the whole request, not just
    // that value.
    Set<Scope> scopes = Scope.fromDelimitedString(scope);
    if (scopes.contains(Scope.UNKNOWN)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "One of the values in scope is not supported");
      return;

    } else if (scope != null && scope.length() > 255) {
      // Scopes longer than 255 characters are refused, so a string of exactly 255 passes.
      res.setError(GeneratorStatus.BAD_REQUEST, "Scope must be less than 256 characters");
      return;
    }

    String webhookSecret = req.getParameter(StandardParameters.webhook_secret, null);
    // The webhook secret is optional, but when given its length must be 24 to 64 characters
    // inclusive, so 23 or 65 is refused.
    if (webhookSecret != null && (webhookSecret.length() < 24 || webhookSecret.length() > 64)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The webhook-secret must be at least 24 characters and not more than 64");
      return;
    }

    // Assigned normalized scope
    client.setScope(scope);

    // Set requires consent
    client.setRequiresConsent(false);

    // Set confidential, must always use HTTPS to be confidential
    client.setConfidential(redirectURI != null && redirectURI.startsWith("https://"));

    // Default settings
    client.setDescription(req.getParameter(StandardParameters.description));
    client.setAppName(req.getParameter(StandardParameters.app));
    client.setWebhookSecret(webhookSecret);

    // Assign member
    client.setMember(member);

    // Insert into database
    client.insert(db);

    // Allow the access on create
    CORS.addOrigin(client.getClientURI());

    // By now the client is inserted and its client URI registered as a CORS origin. The response
    // uses the CREATED status.
    res.setStatus(GeneratorStatus.CREATED);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("client-registration");
      out.field("secret", secret);
      // The secret is written next to the client record, so the caller receives it with the
      // registration.
      out.writeClient(client);
    out.endObject();
    out.flush();
  }
}
