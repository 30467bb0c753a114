package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Lets through who may create a group in a project: the managers of the project and the
 * administrators.
 */
public final class CreateGroupCheck implements PermissionCheck {

  private final Group project;

  /**
   * @param project The project, <code>null</code> if there is none (nobody passes).
   */
  public CreateGroupCheck(Group project) {
    this.project = project;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // A null project refuses everyone, administrators included.
    return this.project != null && (perm.isAdministrator() || Rules.isProjectManager(perm, this.project));
  }

}
