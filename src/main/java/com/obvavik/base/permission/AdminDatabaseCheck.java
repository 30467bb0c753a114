package com.obvavik.base.permission;

import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

/**
 * Lets through who may query the database directly: the administrators logged in through the
 * session of this server.
 */
public final class AdminDatabaseCheck implements PermissionCheck {

  /**
   * @param req The request, whose session the administrator must be logged in.
   */
  public AdminDatabaseCheck(HttpServletRequest req) {
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // Both are needed: an administrator who comes with a token rather than the server session is
    // refused.
    return perm.isAdministrator() && perm.isInternal();
  }

}
