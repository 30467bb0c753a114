package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

import java.util.List;

/**
 * A generator whose access is decided by several permission checks, which must all pass before it
 * processes.
 */
public interface MultipleCheck {

  /**
   * @param req The request.
   * @return The checks the caller must all pass.
   *
   * @throws DatabaseException If the database fails while building the checks.
   */
  List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException;

}
