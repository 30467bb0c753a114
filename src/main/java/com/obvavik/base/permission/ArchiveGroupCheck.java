package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Lets through who may archive (or unarchive) a group: the managers of its project for a group,
 * the administrators for a group or a project.
 */
public final class ArchiveGroupCheck implements PermissionCheck {

  private final Group group;

  /**
   * @param group The group.
   */
  public ArchiveGroupCheck(Group group) {
    this.group = group;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    if (this.group == null) return false;
    // A name without '-' is a project: "acme" is a project, "acme-dev" a group. Only
    // administrators archive projects.
    boolean project = this.group.getName().indexOf('-') < 0;
    return perm.isAdministrator() || (!project && Rules.isProjectManager(perm, this.group));
  }

}
