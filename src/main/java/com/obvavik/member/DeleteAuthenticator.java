/*
 * Deletes one authenticator belonging to the authenticated member, identified by the required
 * "authenticator" parameter. The lookup is keyed by both the member id and the given identifier,
 * so an identifier that does not match one of this member's authenticators gives a "not found"
 * error. A security log entry is written before the row is deleted, and the response is an empty
 * "authenticator-delete" object.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.io.IOException;

/**
 * Delete an authenticator.
 *
 * <p>The parameter <code>authenticator</code> is required and must correspond
 * to an identifier of a valid authenticator for the authenticated on member.
 *
 */
@Requires(database= true, parameters="authenticator")
@Output(types = { OutputType.XML, OutputType.JSON })
public final class DeleteAuthenticator implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The permission check requires an authenticated internal request.
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    // The authenticated member is used, not the request's target member, so only one's own
    // authenticators can be deleted. The asserts run only when assertions are enabled.
    Member member = req.getAuthenticatedMember();
    assert member != null;
    String authId = req.getParameter(StandardParameters.authenticator);
    assert authId != null;
    Database db = req.getDatabase();

    // find the authenticator
    Authenticator authenticator = Authenticators.getAuthenticator(db, member.getId(), authId);

    // A null result covers both an unknown identifier and one matching no authenticator of this
    // member.
    if (authenticator  == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Authenticator not found");
      return;
    }

    // The event is logged while the authenticator still exists, so the log line can include its
    // details.
    SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Deleted authenticator {}", authenticator);
    authenticator.delete(db);

    // Print out the response
    UniversalPrinter out = res.getUniversalWriter();
    // The response carries no data: an empty object signals success.
    out.startObject("authenticator-delete");
    out.endObject();
    out.flush();
  }

}
