/*
 * Updates an existing OAuth client from request parameters. getPermissionCheck asks for the
 * member-level check unless an owner or identifier is supplied, and then asks for OAuth management
 * instead. process loads the client and rejects callers who neither administer nor own it. It then
 * validates and applies the parameters step by step, stopping with a BAD_REQUEST at the first
 * invalid one. When the client URI changes, the CORS allowed origins are adjusted. The updated
 * client is written last.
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
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.Scope;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A generator that updates an existing client with the specified parameters.
 *
 */
@Requires(member = true, parameters = { "client" })
@Output(types = { OutputType.XML, OutputType.JSON })
public final class UpdateClient implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // changing the owner or the identifier requires permission to manage OAuth
    String owner = req.getParameter(StandardParameters.member);
    // Presence alone counts here: an empty string is not null, so sending member= with no value
    // still requires management rights.
    String identifier = req.getParameter(StandardParameters.identifier);
    if (owner == null && identifier == null)
      return new ViewOAuthMemberCheck(req.getMember());
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    String clientId = req.getParameter(StandardParameters.client);
    Database db = req.getDatabase();
    Client client = OAuthQuery.getClient(db, clientId);
    if (client == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Invalid client ID");
      return;
    }

    // Only administrators can edit clients not owned by the current member
    if (!MemberRule.isAdministrator(db, req.getAuthenticatedMember())
     && (client.getMember() == null || !req.getMember().getId().equals(client.getMember().getId()))) {
      // Reached when the caller is not an administrator and the client has no owner or a different
      // one, so an ownerless client can be edited only by administrators.
      res.setError(GeneratorStatus.FORBIDDEN, "The client is not owned by this member.");
      return;
    }

    // Get all parameters
    String name = req.getParameter(StandardParameters.name, client.getName());
    // Unlike name and grant type, which fall back to the client's stored values, these are null
    // when absent, and most setters below then skip that field.
    String identifier = req.getParameter(StandardParameters.identifier);
    String redirectURI = req.getParameter(StandardParameters.redirect_uri);
    String clientURI = req.getParameter(StandardParameters.client_uri);
    String description = req.getParameter(StandardParameters.description);
    String grantType = req.getParameter(StandardParameters.grant_type, client.getGrantType().toString());
    String scope = req.getParameter(StandardParameters.scope);
    String member = req.getParameter(StandardParameters.member);
    String app = req.getParameter(StandardParameters.app);
    String webhookSecret = req.getParameter(StandardParameters.webhook_secret);
    // The length rule applies only to a non-empty value: 30 characters passes, 10 fails, while an
    // empty string skips the check and a null keeps the stored secret.
    if (!Strings.isEmpty(webhookSecret) && (webhookSecret.length() < 24 || webhookSecret.length() > 64)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The webhook-secret must be at least 24 characters and not more than 64");
      return;
    } else if (webhookSecret == null) {
      webhookSecret = client.getWebhookSecret();
    }
    // An explicit empty value reaches this point unchanged and becomes null, so sending
    // webhook_secret= clears the secret.
    if (webhookSecret != null && webhookSecret.isEmpty())
      webhookSecret = null;

    // Check name already in use
    if (!Strings.isEmpty(name)) {
      Client c = OAuthQuery.getClientByName(db, name);
      // A name match on this same client is allowed, so keeping the current name does not count as
      // a clash.
      if (c != null && !c.getId().equals(client.getId())) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Name already in use");
        return;
      }
    }

    // Member to which the client belongs to
    if (!Strings.isEmpty(member)) {
      Member mem = MemberRule.getMember(req.getDatabase(), member);
      if (mem == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid member");
        return;
      } else if (client.getMember() == null || !mem.getId().equals(client.getMember().getId())) {
        // Total limit per member
        // this could be a performance issue if members were to have thousands of clients
        List<Client> clients = OAuthQuery.listClientsByMemberID(db, mem.getId());
        // The limit of 10 is reached only when the member changes: a target member who already
        // owns 10 clients is refused, and the current owner is never counted.
        if (clients.size() >= 10) {
          res.setError(GeneratorStatus.BAD_REQUEST, "Maximum number of clients for this member has been reached");
          return;
        }
      }
      // The new owner is applied as soon as it is accepted, before the validations that follow.
      client.setMember(mem);
    }

    // Validate string parameters
    GrantType grant;
    try {
      // valueOf needs the exact enum constant name, so a value such as authorization_code works
      // and any other spelling gives BAD_REQUEST.
      grant = GrantType.valueOf(grantType);
    } catch (IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid grant type");
      return;
    }
    long accessTokenMaxAge = req.getParameter(StandardParameters.access_token_max_age, client.getAccessTokenMaxAge(TimeUnit.SECONDS));
    // The refresh age stays 0 for grants other than authorization_code and password, and because
    // it is set unconditionally below, switching to such a grant replaces any stored refresh age
    // with 0.
    long refreshTokenMaxAge = 0;
    if (grant == GrantType.authorization_code || grant == GrantType.password)
      refreshTokenMaxAge = req.getParameter(StandardParameters.refresh_token_max_age, client.getRefreshTokenMaxAge(TimeUnit.SECONDS));

    if (clientURI != null && clientURI.length() > 0) {
      try {
        // The URI is parsed only to check its syntax and is then discarded; an empty string skips
        // the check.
        new URI(clientURI);
      } catch (URISyntaxException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Malformed client URI");
        return;
      }
    }

    if (redirectURI != null && redirectURI.length() > 0) {
      try {
        new URI(redirectURI);
      } catch (URISyntaxException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Malformed redirect URI");
        return;
      }
    }

    boolean confidential = redirectURI != null && redirectURI.startsWith("https://");

    // Update client
    if (!Strings.isEmpty(identifier) && !identifier.equalsIgnoreCase(client.getIdentifier())) {
      // The identifiers are compared case-insensitively, so a change in case alone is ignored; a
      // real change must be unused and pass Client.isValidIdentifier.
      if (OAuthQuery.getClientByIdentifier(db, identifier) != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Client already exists");
        return;
      }
      if (!Client.isValidIdentifier(identifier)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Identifier must be a 16 digit hexadecimal number");
        return;
      }
      client.setIdentifier(identifier);
    }
    client.setName(name);
    if (redirectURI != null)
      client.setRedirectURI(redirectURI);
    client.setAccessTokenMaxAge(accessTokenMaxAge, TimeUnit.SECONDS);
    client.setRefreshTokenMaxAge(refreshTokenMaxAge, TimeUnit.SECONDS);
    client.setConfidential(confidential);
    if (description != null)
      client.setDescription(description);
    client.setGrant(grant);
    if (scope != null) {
      Set<Scope> scopes = Scope.fromDelimitedString(scope);
      // Parsing marks unsupported entries as Scope.UNKNOWN, and a single unknown entry rejects the
      // whole scope string.
      if (scopes.contains(Scope.UNKNOWN)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "One of the values in scope is not supported");
        return;
      }
      // The 255 limit applies to the raw string as sent, delimiters included.
      if (scope.length() > 255) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Scope must be less than 256 characters");
        return;
      }
      client.setScope(scope);
    }
    // replace old allowed origin if any
    if (clientURI != null && !Objects.equals(client.getClientURI(), clientURI)) {
      // This block must run before setClientURI below, because it reads the stored URI to drop
      // that old origin.
      CORS.removeOrigin(client.getClientURI());
      CORS.addOrigin(clientURI);
    }
    if (clientURI != null)
      client.setClientURI(clientURI);
    if (app != null)
      client.setAppName(app);
    // Always written: the new secret, the stored one carried over, or null when it was cleared.
    client.setWebhookSecret(webhookSecret);
    client.setDateModified(new Date());

    String secret = req.getParameter(StandardParameters.client_secret, null);
    // An absent or empty client_secret leaves the existing secret in place.
    if (secret != null && secret.length() > 0) {
      client.setActualSecret(secret);
    }

    // Generate response
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("client-modification");
    out.writeClient(client);
    out.endObject();
    out.flush();
  }
}
