/*
 * Removes the authenticated member's entry from the user details cache and, when asked, records in
 * the HTTP session whether archived groups are shown. It then replies with an empty reset-session
 * object. Only authenticated internal users pass the permission check.
 */
package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * Resets the current session.
 *
 * <p>Internally, this removes the member's cached data and optionally stores
 * whether archived groups should be displayed.
 *
 */
@Output(types={OutputType.JSON,OutputType.XML})
@PublicAPI
public final class ResetSession implements Generator, SingleCheck {

  @Override
  @ContentPermission(AuthenticatedInternalCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // A new check instance is returned on each call. It matches the class named in the
    // ContentPermission annotation.
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // The permission check requires an authenticated member, so the member is used without a null
    // test.
    Member mem = req.getAuthenticatedMember();
    UserDetailsManager user_manager = new UserDetailsManager();
    user_manager.remove(mem.getId());

    // Store whether the user wants to display archived groups
    String displayArchived = req.getParameter(StandardParameters.displayarchived);
    // A missing parameter leaves the session setting unchanged. Any value other than exactly
    // "true", such as "yes" or "TRUE", stores false.
    if (displayArchived != null)
      SecurityUtils.setArchivedGroups("true".equals(displayArchived), req.getHttpServletRequest().getSession());

    // The reply carries no fields and only confirms that the reset ran.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("reset-session");
    out.endObject();
    out.flush();
  }
}
