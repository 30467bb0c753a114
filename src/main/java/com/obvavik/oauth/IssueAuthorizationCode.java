package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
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
 * The request to issue a new authorization code for testing purpose, valid for a member and a client.
 *
 */
@Requires(parameters={"client-identifier", "member-id"})
@Output(types = {OutputType.XML, OutputType.JSON})
public final class IssueAuthorizationCode implements Generator, SingleCheck {

  // Manual issuing is off unless the manualTokenCreation setting is true. When it is off, every
  // caller is refused, whatever their OAuth rights.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Check if the property is set to allow the server to generate new codes manually
    if (GlobalSettings.getBoolean("manualTokenCreation", false))
      return new ManageOAuthCheck(req.getHttpServletRequest());
    // If property is not set, deny access
    return new ForbiddenCheck();
  }

  // Issues a code for an existing client and member, using the client's registered redirect URI.
  // Answers 201 with the code, the client and the member.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String clientId = req.getParameter(StandardParameters.client_identifier);
    // -1 stands for an absent member id; the member lookup below is what turns an unmatched id
    // into a 400.
    long   memberId = req.getParameter(StandardParameters.member_id, -1L);
    String scope    = req.getParameter(StandardParameters.scope, "");

    // Validate the client ID and the member ID
    Database db = req.getDatabase();
    // Both lookups run before anything is issued, so an unknown client or member leaves no code
    // behind and the client's last-token date untouched.
    Client client = OAuthQuery.getClientByIdentifier(db, clientId);
    if (client == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid client ID");
      return;
    }

    Member member = DatabaseQuery.getMemberById(db, memberId);
    if (member == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid member ID");
      return;
    }

    CodeManager manager = CodeManager.singleton();

    try {
      // Issue the authorization code
      String code = manager.issue(clientId, client.getRedirectURI(), memberId, scope);
      // Update the client entry to register that the latest token creation date was now.
      client.updateLastToken();

      // The code is read back from the manager so the output carries the stored entry, not only
      // the code string.
      AuthorizationCode instance = manager.get(code);
      if (instance != null) {

        // Write the output
        res.setStatus(GeneratorStatus.CREATED);
        UniversalPrinter out = res.getUniversalWriter();
        out.startObject("authorization-code-issue");
        out.write(instance);
        out.writeClient(client);
        out.writeMember(member);
        out.endObject();
        out.flush();
      }
    } catch (OAuthException ex) {
      // Only issuing failures are caught here; database and output errors propagate to the caller.
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
    }
  }
}
