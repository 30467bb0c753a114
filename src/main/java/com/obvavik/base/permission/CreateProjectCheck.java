package com.obvavik.base.permission;

import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

/**
 * Lets through who may create projects: the administrators; when made with a request, logged in
 * through the session of this server.
 */
public final class CreateProjectCheck implements PermissionCheck {

  private final boolean internal;

  /** Any administrator. */
  public CreateProjectCheck() {
    // Any administrator passes, by token or by session.
    this.internal = false;
  }

  /**
   * @param req The request, whose session the administrator must be logged in.
   */
  public CreateProjectCheck(HttpServletRequest req) {
    this.internal = true;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // Made with a request, an administrator with only a token is refused.
    return perm.isAdministrator() && (!this.internal || perm.isInternal());
  }

}
