package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.IOException;

/**
 * Issues an access token for a client for a specific member ID and with the specified scope.
 *
 * <p>Parameters:
 * <ul>
 *   <li>client-identifier: the client identifier
 *   <li>member-id: the member's ID
 *   <li>scope: the scopes requested
 * </ul>
 *
 * <p>The global setting <code>manualTokenCreation</code> must be set to true to allow for the creation
 * of tokens (they cannot, by default, be issued otherwise).
 */
@Requires(parameters = { "client-identifier", "member-id" })
@Output(types = {OutputType.XML, OutputType.JSON})
public final class IssueAccessToken implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Tokens can only be issued by hand when the manageOAuth setting is enabled; otherwise every
    // request is forbidden.
    if (GlobalSettings.getBoolean("manualTokenCreation", false))
      return new ManageOAuthCheck(req.getHttpServletRequest());
    else
      return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    String clientId = req.getParameter(StandardParameters.client_identifier);
    // A missing member ID defaults to -1, which is expected to find no member and give "Invalid
    // member ID".
    long memberId = req.getParameter(StandardParameters.member_id, -1L);
    // An empty scope is passed to the manager as is; the manager decides what it grants.
    String scope  = req.getParameter(StandardParameters.scope, "");

    Database db = req.getDatabase();

    // Looks for client first
    Client client = OAuthQuery.getClientByIdentifier(db, clientId);
    // The client is checked before the member, so a request with both wrong reports the client
    // error.
    if (client == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid client ID");
      return;
    }

    // Looks for member
    Member member = DatabaseQuery.getMemberById(db, memberId);
    if (member == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid member ID");
      return;
    }

    // Issue token
    AccessTokenManager manager = AccessTokenManager.singleton();
    try {
      // Issue failures are reported as a server error with the exception message, not a bad
      // request.
      AccessToken t = manager.issue(client, memberId, scope);
      res.setStatus(GeneratorStatus.CREATED);
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("access-token-issue");
      out.write(t);
      out.writeClient(client);
      out.writeMember(member);
      out.endObject();
      out.flush();
    } catch (OAuthException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
    }
  }
}
