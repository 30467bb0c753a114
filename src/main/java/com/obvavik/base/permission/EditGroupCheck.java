package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Lets through who may edit a group: its managers, the managers of its project and the
 * administrators.
 */
public final class EditGroupCheck implements PermissionCheck {

  private final Group group;

  /**
   * @param group The group.
   */
  public EditGroupCheck(Group group) {
    this.group = group;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // A null group refuses everyone, administrators included.
    return Rules.canEdit(perm, this.group);
  }

}
