/*
 * Lists the persistent tokens stored for one member, resolved from the request by
 * Members.getMember. How much each entry shows depends on whether the caller is an administrator.
 * Access follows the same pattern as the member's client listing: a database error while resolving
 * the member denies access, and otherwise ViewOAuthMemberCheck decides. Processing returns
 * NOT_FOUND for an unresolved member, loads the member's tokens, and then looks up the
 * authenticated caller's flags before writing.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.oauth.util.MemberErrorID;
import com.obvavik.oauth.util.Members;

import java.io.IOException;
import java.util.Collection;

/**
 * Service listing OAuth persistent tokens issued for a member.
 */
@Output(types = {OutputType.JSON, OutputType.XML})
public final class ListPersistentTokensForMember implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Member mem;
    try {
      // getPermissionCheck declares no checked exception, so a DatabaseException here becomes a
      // forbidden check.
      mem = Members.getMember(req);
    } catch (DatabaseException ex) {
      return new ForbiddenCheck();
    }
    return new ViewOAuthMemberCheck(mem);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Member mem = Members.getMember(req);
    if (mem == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    Database db = req.getDatabase();
    // Retrieve the persistent tokens issued for this member
    Collection<PersistentToken> tokens = OAuthQuery.listPersistentTokensByMemberID(db, mem.getId());

    // An anonymous request leaves admin false. Only an authenticated member whose stored user
    // details carry the administrator flag turns it true.
    Member authmember = req.getAuthenticatedMember();
    boolean admin = false;
    if (authmember != null) {
      UserDetailsManager manager = new UserDetailsManager();
      // The user details are read for the caller, not for the member whose tokens are being
      // listed.
      UserDetails userdetails = manager.get(db, authmember.getId(), false);
      admin = MemberRule.isAdministrator(userdetails.flags());
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("persistent-tokens");
    out.startCollection("persistent-tokens", OutputPrinter.CollectionOption.JSON_ONLY);
    for (PersistentToken token : tokens) {
      // The admin flag is passed for each token, so the writer can vary each entry according to
      // the caller's role.
      out.writePersistenToken(token, admin);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }
}
