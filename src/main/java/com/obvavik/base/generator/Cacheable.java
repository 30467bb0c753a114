package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

/**
 * A generator whose output can be cached by clients: the ETag changes whenever the output would.
 */
public interface Cacheable {

  /**
   * @param req The request.
   * @return The entity tag of the output for this request, or <code>null</code> for none.
   *
   * @throws DatabaseException If the database fails.
   */
  String getETag(GeneratorRequest req) throws DatabaseException;

}
