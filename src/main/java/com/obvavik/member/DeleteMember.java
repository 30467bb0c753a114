/*
 * Deletes a member together with their traces. It removes group memberships and moderator rows,
 * deletes the member's own xlink data, and detaches authored or referenced xlinks. It deletes the
 * personal group and project with their search indexes, clears login and reset lockouts, revokes
 * OAuth clients and tokens, and drops the session and cached profile picture. Member details are
 * written to the output first while the record still exists, but the output is flushed only at the
 * end. The member row is deleted and the transaction committed before the membership, member and
 * personal-group changes are recorded. The "clear" parameter replaces the author name with "Name
 * removed" and removes the author email on those xlinks.
 */
package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Moderator;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Allows deleting a member.
 * <p>
 * This service requires authentication.
 * <p>
 * This services returns a structure like the following containing the full information of
 * the member just deleted.
 *
 * <pre><code>
 * &lt;member-delete&gt;
 *  &lt;member&gt;
 *    ...
 *  &lt;/member&gt;
 * &lt;/member-delete&gt;
 * </code></pre>
 */
@Requires(member = true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class DeleteMember implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();

    // Only the exact string "true" enables clearing. A missing parameter compares as not equal and
    // keeps names.
    boolean clear = "true".equals(req.getParameter(StandardParameters.clear));

    Member mem;
    try {
      // A database error while loading the member becomes a server error instead of propagating.
      mem = Members.getMember(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load member from DB");
      return;
    }
    if (mem == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    // Log it
    SecurityLog.warn(SecurityLog.EventType.DELETION, "Member {} ({}) was deleted", mem.getUsername(), mem.getId());

    // Print out the member details
    UniversalPrinter out = res.getUniversalWriter();
    // The member is serialised now because the record and its memberships are deleted further
    // down.
    out.startObject("member-delete");
    out.writeMember(mem, true);
    out.endObject();

    // Remove all the group that have the member in them
    // except their personal groups, as they will be deleted
    // keep track of deleted membership
    Map<Long, Group> deletedMemberships = new HashMap<Long, Group>();

    // Memberships in groups whose names start with "member-" followed by the id (for example
    // "member-42" for member 42) are deleted but not recorded, since the personal group itself is
    // recorded as deleted later.
    Iterator<MemberForGroup> mfgi = mem.getGroupsForMember();
    while (mfgi.hasNext()) {
      MemberForGroup mfg = mfgi.next();
      // The moderator is read before the membership is deleted and is deleted right after it.
      Moderator mod = mfg.getModerator();
      if (!mfg.getGroup().getName().startsWith("member-"+mem.getId())) {
        deletedMemberships.put(mfg.getId(), mfg.getGroup());
      }
      mfg.setGroup(null);
      mfg.delete(db);
      if (mod != null) {
        mod.delete(db);
      }
    }

    // Delete all their xlinks
    Collection<XLink> xls = DatabaseQuery.getXLinkMemberDataList(db, mem.getId());
    // The member's xlink data rows are deleted outright. The xlinks below are kept and only
    // detached.
    for (XLink xl : xls) {
      xl.delete(db);
    }

    // remove links from XLinks
    String fullname = clear? "Name removed" : mem.getFirstName() + " " + mem.getSurname();
    // The author name is capped at 100 characters: a 130-character full name keeps its first 100.
    if (fullname.length() > 100) {
      fullname = fullname.substring(0, 100);
    }
    // Authored xlinks keep a readable author name and email, or the placeholder and null when
    // clearing, while losing their member reference.
    xls = DatabaseQuery.getXLinksByMember(db, mem.getId());
    for (XLink xl : xls) {
      xl.setAuthorName(fullname);
      xl.setAuthorEmail(clear ? null : mem.getEmail());
      xl.setMember(null);
    }

    // The modifier, status-changer and assignee references are nulled the same way, so no xlink
    // keeps pointing to the deleted member.
    xls = DatabaseQuery.getXLinksByModifiedBy(db, mem.getId());
    for (XLink xl : xls) {
      xl.setModifiedBy(null);
    }

    xls = DatabaseQuery.getXLinksByStatusChangedBy(db, mem.getId());
    for (XLink xl : xls) {
      xl.setStatusChangedBy(null);
    }

    xls = DatabaseQuery.getXLinksByAssignedTo(db, mem.getId());
    for (XLink xl : xls) {
      xl.setAssignedTo(null);
    }

    // Delete the user's personal space
    Long pgroupid = null;
    // The id and name are kept so the personal group's deletion can still be recorded after the
    // group is gone.
    String pgroupname = null;
    try {
      Group pgroup = GroupRule.getMemberPersonalGroup(db, mem);
      if (pgroup != null) {
        pgroupid = pgroup.getId();
        pgroupname = pgroup.getName();
        GroupRule.deleteGroup(db, pgroup);
        // The search index is removed with the saved id once the group has been deleted.
        IndexMaster.getInstance().removeIndex(pgroupid);
      }
      Group pproject = GroupRule.getMemberPersonalProject(db, mem);
      if (pproject != null) {
        long pprojectid = pproject.getId();
        GroupRule.deleteGroup(db, pproject);
        IndexMaster.getInstance().removeIndex(pprojectid);
      }
    } catch (FoundationException ex) {
      throw new GeneratorException(ex);
    }

    // Clear lockout in case it was locked
    AccountLockout.unlockLogin(mem.getUsername());
    AccountLockout.unlockResetPassword(mem.getUsername());
    // Lockouts are also keyed by email, except for the "No Email" placeholder, which is not a real
    // address.
    if (!"No Email".equals(mem.getEmail())) {
      AccountLockout.unlockLogin(mem.getEmail());
      AccountLockout.unlockResetPassword(mem.getEmail());
    }

    // Revoke all their OAuth tokens
    AccessTokenManager accessManager = AccessTokenManager.singleton();
    // For each client the member owns, its persistent tokens are deleted and its live access is
    // revoked by identifier before the client row is deleted.
    List<Client> clients = OAuthQuery.listClientsByMemberID(db, mem.getId());
    for (Client client : clients) {
      List<PersistentToken> tokens = OAuthQuery.listPersistentTokensByClientID(db, client.getId());
      for (PersistentToken token : tokens) {
        token.delete(db);
      }
      accessManager.revokeForClient(client.getIdentifier());
      client.delete(db);
    }

    // Tokens tied directly to the member, rather than through one of their clients, are deleted
    // and revoked here.
    List<PersistentToken> tokens = OAuthQuery.listPersistentTokensByMemberID(db, mem.getId());
    for (PersistentToken token : tokens) {
      token.delete(db);
    }
    accessManager.revokeForMember(mem.getId());

    // Remove session
    new UserDetailsManager().remove(mem.getId());

    // Clear the cached profile picture
    ProfilePictureServlet.clearCache(mem.getId());

    // The id, username and email are copied before the row is deleted, because the change records
    // below need them. The email is null when MemberRule.hasEmail says the member has none.
    Long memid = mem.getId();
    String username = mem.getUsername();
    String email = MemberRule.hasEmail(mem) ? mem.getEmail() : null;

    mem.delete(db);
    // The commit comes before the change records, which are written in order: memberships, then
    // the member, then the personal group.
    req.getTransaction().commit();

    // record changes
    ChangesManager changes = ChangesManager.getInstance();
    // First memberships
    for (Long id : deletedMemberships.keySet()) {
      changes.deleteMembership(db, id, deletedMemberships.get(id));
    }
    // Then the member
    changes.deleteMember(db, memid, username, email);
    // Then the personal group
    if (pgroupid != null && pgroupname != null) {
      // A personal-group change is recorded only if a personal group was found and deleted above.
      changes.deleteGroup(db, pgroupid, pgroupname);
    }

    // The member details written at the start are flushed only after the deletion is committed and
    // the changes recorded.
    out.flush();
  }
}
