package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

/**
 * A generator whose access is decided by one permission check, run before it processes.
 */
public interface SingleCheck {

  /**
   * @param req The request.
   * @return The check the caller must pass.
   *
   * @throws DatabaseException If the database fails while building the check.
   */
  PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException;

}
