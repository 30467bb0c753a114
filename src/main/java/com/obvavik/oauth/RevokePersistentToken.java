/*
 * Deletes the persistent token whose numeric id is given in tokenid and confirms the deletion with
 * an empty JSON or XML object. The token is looked up twice against the request database.
 * getPermissionCheck does one lookup to tie the permission to the token's owning member. process
 * does the other before deleting. An unknown id passes the permission step and is answered with
 * NOT_FOUND in process.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;

/**
 * A generator that deletes the persistent token given by the tokenid parameter.
 *
 */
@Requires(parameters = { "tokenid" })
@Output(types = { OutputType.JSON, OutputType.XML })
public final class RevokePersistentToken implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // -1 is the fallback id when the parameter yields no value.
    Long tokenId = req.getParameter(StandardParameters.tokenid, -1L);
    PersistentToken t = OAuthQuery.getPersistentToken(req.getDatabase(), tokenId);
    // An unknown id is given NoCheck so it is not rejected here; process repeats the lookup and
    // reports NOT_FOUND instead.
    if (t == null)
      return new NoCheck();
    // A found token is guarded by the member-level OAuth check of its owning member, not of the
    // caller.
    return new ViewOAuthMemberCheck(t.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Long tokenId = req.getParameter(StandardParameters.tokenid, -1L);
    Database db = req.getDatabase();
    PersistentToken t = OAuthQuery.getPersistentToken(db, tokenId);
    if (t != null) {
      // The row is deleted before any output starts, so a DatabaseException from delete leaves no
      // revocation object in the response.
      t.delete(db);
      UniversalPrinter out = res.getUniversalWriter();
      // Nothing is written between start and end, so the reply only confirms the revocation;
      // XML_EMPTY is the option passed for this field-less object.
      out.startObject("persistent-token-revocation", OutputPrinter.ObjectOption.XML_EMPTY);
      out.endObject();
    } else
      res.setError(GeneratorStatus.NOT_FOUND, "No matching token");
  }

}
