package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Lets through who may configure the project of a group (its template files and shared
 * folders): the managers of the project and the administrators.
 */
public final class ConfigureProjectCheck implements PermissionCheck {

  private final Group group;

  /**
   * @param group The group or project.
   */
  public ConfigureProjectCheck(Group group) {
    this.group = group;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // Given a group, the managers of its parent project pass; given a project, its own managers
    // pass.
    return this.group != null && (perm.isAdministrator() || Rules.isProjectManager(perm, this.group));
  }

}
