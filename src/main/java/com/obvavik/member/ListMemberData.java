/*
 * Lists the member-data links stored for one member, looked up through Members.getMember in both
 * the permission check and process.
 */
package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.List;

/**
 * Lists the member data of a member.
 */
@Requires(database=true)
@Output(types={OutputType.JSON, OutputType.XML})
@PublicAPI(PublicAPI.Support.EXPERIMENTAL)
public final class ListMemberData implements Generator, SingleCheck {

  @ContentPermission(ViewMembersCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Member member = null;
    try {
      // A database failure here is absorbed and the check is built on a null member; the same
      // failure in process propagates as DatabaseException.
      member = Members.getMember(req);
    } catch (DatabaseException ex) {
      member = null;
    }
    return new ViewMemberCheck(member);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    // The member is fetched again rather than reused from the permission check, because the class
    // keeps no state between the two calls.
    Member member = Members.getMember(req);
    if (member == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    Database db = req.getDatabase();

    // Each XLink returned for the member id is written in order as member data; a member with none
    // yields an empty memberdatalist collection.
    List<XLink> xlinks = DatabaseQuery.getXLinkMemberDataList(db, member.getId());
    UniversalPrinter out = res.getUniversalWriter();
    out.startCollection("memberdatalist");
    for (XLink xlink : xlinks) {
      out.writeMemberData(xlink);
    }
    out.endCollection();
    out.flush();
  }

}
