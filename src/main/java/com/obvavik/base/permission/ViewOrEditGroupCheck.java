package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Lets through who may see or edit a group; a group not found, an administrator, who is then told
 * so by the generator.
 *
 * @see ViewGroupCheck
 * @see EditGroupCheck
 */
public final class ViewOrEditGroupCheck implements PermissionCheck {

  private final Group group;

  /**
   * @param group The group.
   */
  public ViewOrEditGroupCheck(Group group) {
    this.group = group;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // Only a missing group falls back to the administrator test; a group found passes if it may be
    // either seen or edited.
    return this.group == null ? perm.isAdministrator() : Rules.canView(perm, this.group) || Rules.canEdit(perm, this.group);
  }

}
