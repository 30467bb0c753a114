package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Lets through who may manage the accounts of members: the administrators.
 */
public final class ManageAccountCheck implements PermissionCheck {

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // Group managers and project managers are refused.
    return perm.isAdministrator();
  }

}
