package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Lets through who may see the members of a group: its members and the administrators.
 */
public final class ViewMembersCheck implements PermissionCheck {

  private final Group group;

  /**
   * @param group The group.
   */
  public ViewMembersCheck(Group group) {
    this.group = group;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    boolean ok = this.group != null && (perm.isAdministrator() || Rules.isMember(perm, this.group));
    // Set on every call: the add/edit xlink links are allowed to administrators and contributors,
    // and are always off when access is refused.
    perm.setAddEditXLinks(ok && (perm.isAdministrator() || Rules.isContributor(perm, this.group)));
    return ok;
  }

}
