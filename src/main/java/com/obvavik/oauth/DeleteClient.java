package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.CORS;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Generator which handles requests to delete an OAuth client.
 *
 * <p>Has the following parameters.
 *
 * <ul>
 *   <li>client - the OAuth client identifier</li>
 * </ul>
 *
 * <p>It will delete all the persistent authorizations (ie refresh tokens), access tokens and
 * authorization codes linked with the specified client.
 *
 * <p>It will only delete the client if the user is either the owner of the client or an administrator.
 *
 * <p>It will also remove the client's website URI from the CORS list.
 */
@Requires(member = true, parameters = "client")
public final class DeleteClient implements Generator, SingleCheck {

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Ownership is checked in process once the client is loaded, since the check here only sees
    // the member.
    return new ViewOAuthMemberCheck(req.getMember());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    String clientId = req.getParameter(StandardParameters.client);
    Database db = req.getDatabase();

    // First, ensure the client exists
    Client client = OAuthQuery.getClient(db, clientId);
    // An unknown client identifier gives 404 before any ownership check.
    if (client != null) {

      // Check client doesn't have any webhooks
      if (!WebhookQuery.listWebhooksByClientID(db, client.getId()).isEmpty()) {
        // Clients with webhooks must have them removed first; nothing has been deleted yet at this
        // point.
        res.setError(GeneratorStatus.BAD_REQUEST, "The client can not be deleted while it has webhooks.");
        return;
      }

      // Get the client URI before removing the client
      String clientURI = client.getClientURI();

      // Check with privileges
      boolean isAdministrator = MemberRule.isAdministrator(db, req.getAuthenticatedMember());
      // Compares the requested member, not the authenticated one, with the owner; administrators
      // may act on any client.
      boolean isSelf          = req.getMember().getId().equals(client.getMember().getId());
      if (!isAdministrator && !isSelf) {
        res.setError(GeneratorStatus.FORBIDDEN, "The client is not owned by this member.");
        return;
      }

      // Remove all persistent tokens
      List<PersistentToken> tokens = OAuthQuery.listPersistentTokensByClientID(db, client.getId());
      // Tokens and codes are revoked before the client row is deleted so no credential outlives
      // its client.
      for (PersistentToken token : tokens) {
        token.delete(db);
      }
      // Remove all access tokens
      AccessTokenManager.singleton().revokeForClient(client.getIdentifier());
      // Remove all authorization codes
      CodeManager.singleton().revokeForClient(client.getIdentifier());

      // Remove the client itself
      client.delete(db);

      // Remove client website URI from CORS list
      CORS.removeOrigin(clientURI);

      XMLWriter xml = res.getXMLWriter();
      xml.openElement("client-delete");
      xml.closeElement();

    } else {
      // Not found
      res.setError(GeneratorStatus.NOT_FOUND, "Unable to find client");
    }
  }
}
