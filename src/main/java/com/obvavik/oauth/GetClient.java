package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.IOException;

/**
 * A generator used to retrieve the information about a specific client
 *
 * <p>If not an administrator, the client will only be returned if the owner is the logged in member.
 *
 * <p>If the client does not exist, it returns a 404 error.
 */
@Requires(parameters = "client")
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetClient implements Generator, SingleCheck {

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Viewing OAuth details is allowed here, but ownership of the specific client is enforced in
    // process.
    return new ViewOAuthMemberCheck(req.getMember());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String clientId = req.getParameter(StandardParameters.client);
    Database  db     = req.getDatabase();
    Client    client = OAuthQuery.getClient(db, clientId);

    if (client != null) {

      boolean isAdministrator = MemberRule.isAdministrator(db, req.getAuthenticatedMember());
      // Non-administrators can only see clients owned by the requested member; others get 403
      // rather than 404.
      boolean isSelf          = req.getMember().getId().equals(client.getMember().getId());

      if (!isAdministrator && !isSelf) {
        res.setError(GeneratorStatus.FORBIDDEN, "The client is not owned by this member.");
        return;
      }

      UniversalPrinter out = res.getUniversalWriter();
      out.writeClient(client);
      out.flush();

    } else {

      // Not found
      res.setError(GeneratorStatus.NOT_FOUND, "Unable to find client");

    }
  }

}
