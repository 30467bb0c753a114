package com.obvavik.base.permission;

import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

/**
 * Lets through who may manage OAuth (clients, codes and tokens of all members): the administrators
 * logged in through the session of this server, not with a token.
 */
public final class ManageOAuthCheck implements PermissionCheck {

  /**
   * @param req The request, whose session the administrator must be logged in.
   */
  public ManageOAuthCheck(HttpServletRequest req) {
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // A token is refused even for an administrator, so a token cannot be used to manage tokens.
    return perm.isAdministrator() && perm.isInternal();
  }

}
