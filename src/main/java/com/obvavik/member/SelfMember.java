/*
 * Returns the authenticated member's details together with an administrator flag. The flag comes
 * from the cached user details, not from the member record. Access is limited to authenticated
 * internal users.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * Shows details about the current logged in user.
 * Includes the admin flag as well.
 *
 */
@Requires(database=true)
@Output(types={OutputType.JSON,OutputType.XML})
@PublicAPI
public final class SelfMember implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Member mem = req.getAuthenticatedMember();
    UserDetailsManager user_manager = new UserDetailsManager();
    // The details are fetched by member id with the request's database available. That database
    // comes from the Requires(database=true) annotation.
    UserDetails userdetails = user_manager.get(req.getDatabase(), mem.getId());
    // The admin status is taken from the flags of those details.
    boolean admin = MemberRule.isAdministrator(userdetails.flags());

    UniversalPrinter out = res.getUniversalWriter();
    // The same member is written as a "member" element, with the computed admin value passed last.
    out.writeMember(mem, true, true, "member", null, admin);
    out.flush();
  }
}
