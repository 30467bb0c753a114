package com.obvavik.base.permission;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;

/**
 * Lets through who may add external URLs: the administrators and the contributors of a group.
 */
public final class AddURLsCheck implements PermissionCheck {

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // A role in any one group is enough, and no particular group is looked at.
    return perm.isAdministrator() || Rules.hasAnyRole(perm, UserDetails.CONTRIBUTOR, UserDetails.APPROVER, UserDetails.MANAGER);
  }

}
