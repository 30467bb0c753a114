/*
 * Lists the authenticators stored for a member along with the authenticator types MFA supports.
 * The target is the member named by the request if there is one, otherwise the authenticated
 * member. The permission check follows the same choice: viewing rights for a named member, and an
 * authenticated-internal check for the fallback.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mfa.MFA;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.io.IOException;
import java.util.List;

/**
 * Lists authenticators for the given or the authenticated member.
 */
@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON })
public final class ListAuthenticators implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Member member = req.getMember();
    return member != null ? new ViewMemberCheck(member) : new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Member member = req.getMember();
    // Falls back to the requester, matching the branch taken in getPermissionCheck.
    if (member == null) member = req.getAuthenticatedMember();

    // The assert states that one of the two is set; when assertions are disabled a null member
    // would instead fail at getId below.
    assert member != null;

    Database db = req.getDatabase();

    List<Authenticator> authenticators = Authenticators.listAuthenticatorsForMember(db, member.getId());
    List<String> supportedTypes = MFA.getSupportedTypes();

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("authenticators");
    // Supported types are flattened into one comma-separated field, e.g. types x and y give "x,y",
    // and an empty list gives an empty string.
    out.field("supported", String.join(",", supportedTypes));
    out.startCollection("authenticators", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Authenticator authenticator : authenticators) {
      out.writeAuthenticator(authenticator);
    }
    out.endCollection();
    out.endObject();
    out.flush();

  }

}
