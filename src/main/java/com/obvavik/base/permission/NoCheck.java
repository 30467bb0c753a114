/*
 * Grants every check without reading the database or the permissions.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Lets everybody through.
 */
public final class NoCheck implements PermissionCheck {

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // Members who are not logged in pass too.
    return true;
  }

}
