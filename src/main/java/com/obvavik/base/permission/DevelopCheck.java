package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Lets through who may develop the files of projects (templates, configuration): the
 * administrators.
 */
public final class DevelopCheck implements PermissionCheck {

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // Project managers do not pass; only administrators do.
    return perm.isAdministrator();
  }

}
