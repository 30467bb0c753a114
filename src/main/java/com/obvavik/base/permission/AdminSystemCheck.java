package com.obvavik.base.permission;

import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

/**
 * Lets through the administrators of the system; when made with a request, logged in through the
 * session of this server.
 *
 * <p>Like every check, it needs a valid licence, except when made with
 * <code>AdminSystemCheck(false)</code>: that is how an administrator can still see and fix the
 * licence (see {@link PermissionManager#isLicensed(PermissionCheck)}).
 */
public final class AdminSystemCheck implements PermissionCheck {

  private final boolean licence;

  private final boolean internal;

  /** Any administrator, with a valid licence. */
  public AdminSystemCheck() {
    this(true);
  }

  /**
   * @param licence Whether the licence must be valid; <code>false</code> only to see and fix it.
   */
  public AdminSystemCheck(boolean licence) {
    this.licence = licence;
    // Not internal, so an administrator with a token also passes.
    this.internal = false;
  }

  /**
   * @param req The request, whose session the administrator must be logged in.
   */
  public AdminSystemCheck(HttpServletRequest req) {
    this.licence = true;
    // Made with a request, the administrator must also be logged in through the server session.
    this.internal = true;
  }

  /**
   * @return Whether the check needs a valid licence.
   */
  boolean requiresLicence() {
    // isLicensed passes a check only when it is an AdminSystemCheck for which this returns false.
    return this.licence;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // When internal is false, any administrator passes. When it is true, the token must belong to
    // the session's member.
    return perm.isAdministrator() && (!this.internal || perm.isInternal());
  }

}
