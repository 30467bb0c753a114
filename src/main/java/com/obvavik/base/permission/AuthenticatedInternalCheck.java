package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Lets through the members logged in through the session of this server (not with a token).
 */
public final class AuthenticatedInternalCheck implements PermissionCheck {

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // Nobody always gets false, since internal needs a member id.
    return perm.isInternal();
  }

}
