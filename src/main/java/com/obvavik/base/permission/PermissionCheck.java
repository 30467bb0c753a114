package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * A rule deciding whether the member who makes a request may do something. Checks are run by
 * {@link PermissionManager}, which first tells who asks.
 */
public interface PermissionCheck {

  /**
   * @param db   The database, to read the objects the rule is about.
   * @param perm Who asks: the member, if logged in, and the member's groups and roles.
   * @return Whether the member may.
   * @throws DatabaseException If the database cannot be read.
   */
  boolean isAllowed(Database db, Permissions perm) throws DatabaseException;

}
