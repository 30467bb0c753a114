/*
 * Reports the details of one token, looked up according to token-type: access tokens come from the
 * shared AccessTokenManager, refresh tokens from the persistent tokens in the database. A miss
 * gives 404 and any other type 400, and output is JSON or XML. The manage-OAuth check guards it.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;

/**
 * Returns information about the specified token.
 *
 * <p>The following parameters are expected:
 *
 * <ul>
 *   <li><code>token-type</code> either <code>&quot;access_token&quot;</code> or <code>&quot;refresh_token&quot;</code>
 *   <li><code>token</code> the token
 * </ul>
 */
@Requires(parameters = { "token", "token-type" })
@Output(types = {OutputType.JSON, OutputType.XML})
public final class GetTokenInfo implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    String token = req.getParameter(StandardParameters.token);
    // Type matching is exact and case-sensitive, and a null type falls through to the invalid-type
    // error.
    String type = req.getParameter(StandardParameters.token_type);

    // Access token
    if ("access_token".equals(type)) {
      AccessTokenManager manager = AccessTokenManager.singleton();
      // This branch needs no database access. A null result means the manager holds no matching
      // token.
      AccessToken t = manager.get(token);
      if (t != null) {
        UniversalPrinter out = res.getUniversalWriter();
        out.write(t);
      } else
        res.setError(GeneratorStatus.NOT_FOUND, "No matching token");

    // Refresh token
    } else if ("refresh_token".equals(type)) {
      Database db = req.getDatabase();
      // The database is only fetched on this branch, and refresh tokens are read as
      // PersistentToken records.
      PersistentToken t = OAuthQuery.getPersistentToken(db, token);
      if (t != null) {
        UniversalPrinter out = res.getUniversalWriter();
        // Persistent tokens use their own printer method rather than the generic write used for
        // access tokens.
        out.writePersistenToken(t);
      } else
        res.setError(GeneratorStatus.NOT_FOUND, "No matching token");

    } else {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid token type");
    }
  }

}
