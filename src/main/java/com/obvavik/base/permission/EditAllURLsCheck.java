package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Lets through who may edit all the external URLs: the administrators and the managers of a group.
 */
public final class EditAllURLsCheck implements PermissionCheck {

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // A manager role in any one group is enough.
    return Rules.canEditAllURLs(perm);
  }

}
