/*
 * Serves one member's profile as JSON or XML. getPermissionCheck and process each look the member
 * up through Members.getMember. A request that carries a token skips the view-members check, and
 * process then requires that token to be an unexpired activation or password-reset token for that
 * same member. The administrator flag in the output is only computed for token holders or
 * authenticated administrators; otherwise it stays false.
 */
package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;

/**
 * Returns a member or an error if not found.
 *
 * <p>Access to this service requires the permission to view another user profile
 * {@link ViewMembersCheck}
 */
@Requires(database=true)
@Output(types={OutputType.JSON, OutputType.XML})
@PublicAPI
public final class GetMember implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    final String token = req.getParameter(StandardParameters.token);
    Member mem = null;
    try {
      mem = Members.getMember(req);
    } catch (DatabaseException ex) {
      // A lookup failure still yields a check, built on a null member, so the permission layer
      // decides the outcome instead of the exception escaping here.
      return new ViewMemberCheck(mem);
    }
    // With both a token and a found member no permission is checked at this stage; the token
    // itself is validated later in process, which is what guards this path.
    if (token == null || mem == null) return new ViewMemberCheck(mem);
    else              return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Member mem;
    try {
      mem = Members.getMember(req);
    } catch (DatabaseException ex) {
      // Unlike the permission check, process reports a lookup failure as a server error rather
      // than building a check on a null member.
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load member from DB");
      return;
    }

    // Invalid member
    if (mem == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    // If a token was used, check token is valid for the user
    String tokenString = req.getParameter(StandardParameters.token);
    boolean admin = false;
    if (tokenString != null) {
      PersistentToken token = OAuthQuery.getPersistentToken(req.getDatabase(), tokenString, mem);
      // The token must be found for this member, be unexpired, and carry at least one of the two
      // purposes; e.g. an unexpired reset_password token passes, while an expired activate_member
      // token is rejected.
      if (token == null || token.hasExpired() || (!token.hasPurpose(PersistentToken.Purpose.activate_member) && !token.hasPurpose(PersistentToken.Purpose.reset_password))) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
        return;
      }
    }

    // Is the authenticated member an administrator
    // Only provide information about the administrator if user is admin or user has token
    if (tokenString != null ||
       (req.getAuthenticatedMember() != null &&
        MemberRule.isAdministrator(req.getDatabase(), req.getAuthenticatedMember()))) {
      // The flag reports whether the requested member is an administrator, not whether the
      // requester is.
      admin = MemberRule.isAdministrator(req.getDatabase(), mem);
    }

    // Write the member
    UniversalPrinter out = res.getUniversalWriter();
    out.writeMember(mem, true, true, "member", null, admin);
    out.flush();
  }

}
