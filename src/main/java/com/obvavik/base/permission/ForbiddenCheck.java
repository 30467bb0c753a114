/*
 * Denies every check without reading the database or the permissions.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Lets nobody through.
 */
public final class ForbiddenCheck implements PermissionCheck {

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // Administrators are refused too.
    return false;
  }

}
