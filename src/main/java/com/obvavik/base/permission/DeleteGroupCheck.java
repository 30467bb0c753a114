package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Lets through who may delete a group: the administrators.
 */
public final class DeleteGroupCheck implements PermissionCheck {

  private final Group group;

  /**
   * @param group The group.
   */
  public DeleteGroupCheck(Group group) {
    this.group = group;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // A null group refuses administrators too. Group managers never pass.
    return this.group != null && perm.isAdministrator();
  }

}
