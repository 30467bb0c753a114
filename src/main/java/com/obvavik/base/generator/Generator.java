package com.obvavik.base.generator;

import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * A web service: it reads a generator request and writes its result to the response.
 *
 * <p>Generators are shared between requests, so they keep no state of their own. Before it
 * processes, the caller must pass the generator's permission checks: those of
 * {@link MultipleCheck#getPermissionChecks(GeneratorRequest)} for a {@link MultipleCheck}, otherwise
 * the one of {@link #getPermissionCheck(GeneratorRequest)}.
 */
public interface Generator {

  /**
   * Returns the permission check the caller must pass; by default there is none to pass.
   *
   * @param req The request.
   * @return The check, a {@link NoCheck} by default.
   *
   * @throws DatabaseException If the database fails while building the check.
   */
  default PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // A new NoCheck is returned on each call. A generator that does not override this has no
    // permission to pass, so a generator that needs one must override this or implement
    // MultipleCheck.
    return new NoCheck();
  }

  /**
   * Processes the request and writes the result.
   *
   * @param req The request: parameters, database, and the resolved group, URI and member.
   * @param res The response the result is written to.
   *
   * @throws GeneratorException If the generator cannot complete.
   * @throws DatabaseException  If the database fails.
   * @throws IOException        If the output cannot be written.
   */
  void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException;

}
