/*
 * Lists the OAuth clients linked to one member, where the member is resolved from the request by
 * Members.getMember. The permission check and the processing each resolve the member on their own.
 * A database error during the check yields a forbidden check; otherwise ViewOAuthMemberCheck
 * decides from the member it was given. Processing answers NOT_FOUND when no member is resolved,
 * and otherwise writes the clients that listClientsByMemberID returns for that member's ID.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.oauth.util.MemberErrorID;
import com.obvavik.oauth.util.Members;

import java.io.IOException;
import java.util.List;

/**
 * Service listing OAuth clients issued for a member.
 */
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ListClientsForMember implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Member mem;
    try {
      // getPermissionCheck declares no checked exception, so a DatabaseException here is turned
      // into a denial rather than passed on.
      mem = Members.getMember(req);
    } catch (DatabaseException ex) {
      return new ForbiddenCheck();
    }
    return new ViewOAuthMemberCheck(mem);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db  = req.getDatabase();
    // The member is resolved again here because this generator keeps no field between the
    // permission check and processing.
    Member mem = Members.getMember(req);
    if (mem == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    // Retrieve the clients this member is granting access to
    List<Client> clients = OAuthQuery.listClientsByMemberID(db, mem.getId());

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("clients");
    out.startCollection("clients", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Client client : clients) {
      // Each client is written in the same form as in the full client listing.
      out.writeClient(client);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }
}
