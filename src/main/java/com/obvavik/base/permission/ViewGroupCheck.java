package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Lets through who may see a group: its members, the members of its control group, everybody if
 * that is "public", and the administrators.
 */
public final class ViewGroupCheck implements PermissionCheck {

  private final Group group;

  /**
   * @param group The group.
   */
  public ViewGroupCheck(Group group) {
    this.group = group;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // A null group is passed on as is; whether it passes rests wholly on Rules.canView.
    return Rules.canView(perm, this.group);
  }

}
