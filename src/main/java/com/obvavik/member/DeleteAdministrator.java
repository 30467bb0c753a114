/*
 * Removes the request's target member from the group named "admin". It refuses when the member has
 * no membership there, or when the fetched membership list for that group has one entry or fewer.
 * On success the membership row is deleted and the member is written inside an
 * "administrator-delete" object. The member's cached user details are removed after the output is
 * flushed.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;
import java.util.List;

/**
 * Allows deleting an administrator.
 * <p>
 * This service requires authentication.
 * <p>
 * This services returns a response like the following:
 *
 * <pre><code>
 * &lt;administrator-delete&gt;
 *   &lt;member&gt;
 *     ...
 *   &lt;/member&gt;
 * &lt;/administrator-delete&gt;
 * </code></pre>
 */
@Output(types = { OutputType.JSON, OutputType.XML })
@Requires(database= true, member = true)
public final class DeleteAdministrator implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only a system administration check is accepted for this operation.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

    Group group = DatabaseQuery.getGroupByName(db, "admin");
    Member mem = req.getMember();

    // A null result means the member has no membership row in the admin group, so there is nothing
    // to remove.
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), mem.getId());

    if (mfg == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_NOT_IN_GROUP, "Member is not an administrator.");
      return;
    }

    List<MemberForGroup> mfgs = DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, 1, -1, group.getId());
    // With a single entry, which would be this member's own, the request is refused. For example,
    // a lone administrator cannot remove themselves this way.
    if (mfgs.size() <= 1) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.AT_LEAST_1_ADMINISTRATOR);
      return;
    }

    // The membership row is deleted before any output, so the response reflects a completed
    // removal.
    mfg.delete(db);

    // Print out the member details
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("administrator-delete");
    out.writeMember(mem, true);
    out.endObject();
    out.flush();

    // Clearing the cached details comes last, after the response has been flushed.
    new UserDetailsManager().remove(mem.getId());
  }
}
