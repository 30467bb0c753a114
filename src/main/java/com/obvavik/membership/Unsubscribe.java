package com.obvavik.membership;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.security.UnsubscribeToken;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.group.GroupErrorID;
import com.obvavik.group.Groups;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Generator for the unsubscribe process.
 *
 * The member's notifications are changed, or the member is deregistered,
 * in the context of a group using an unsubscribe token.
 *
 */
@Requires(database = true, parameters = "token")
@Output(types = { OutputType.XML, OutputType.JSON })
@PublicAPI
public final class Unsubscribe implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

    Group group;
    try {
      group = Groups.getGroup(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load group from DB");
      return;
    }
    if (group == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
      return;
    }

    String tokenString = req.getParameter(StandardParameters.token);
    Notification notification = Notification.forType(req.getParameter(StandardParameters.notification));
    boolean deregister = req.getParameter(StandardParameters.deregister, false);

    assert tokenString != null;

    // Parse the token
    UnsubscribeToken token = UnsubscribeToken.parse(tokenString, group.getId());
    if (token == null) {
      SecurityLog.warn(SecurityLog.EventType.OTHER, "Invalid unsubscribe token for group {}", group.getName());
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID, "Token is invalid");
      return;
    }

    if (token.hasExpired()) {
      SecurityLog.warn(SecurityLog.EventType.OTHER, "Expired unsubscribe token for group {} and email {}", group.getName(), token.email());
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_EXPIRED, "Token has expired");
      return;
    }

    // Ok we're good, fetch the member
    String email = token.email();
    Member mem = DatabaseQuery.getMemberByEmail(db, email);
    if (mem == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.INVALID_EMAIL);
      return;
    }

    // List the member's memberships for the group and subgroups
    List<Membership> memberships = getMemberships(db, group, mem);

    // Apply modifications if a notification is specified or the member deregisters
    if (notification != null || deregister) {

      for (Membership membership : memberships) {
        Group g = membership.getGroup();
        updateMembership(db, g, mem, notification, deregister);
      }

      // Save the transaction
      req.getTransaction().commit();

      // Record changes for all memberships for this group
      for (Membership membership : memberships) {
        Long mfgid = membership.getMemberForGroupID();
        if (mfgid != null) {
          MemberForGroup mfg = DatabaseQuery.getMemberForGroupById(db, mfgid);
          if (mfg != null) {
            ChangesManager.getInstance().modifyMembership(db, mfg);
          }
        }
      }

      // Refresh the memberships to get updated values
      memberships = getMemberships(db, group, mem);
    }

    // Remove the user details when deregistering
    if (deregister) {
      UserDetailsManager userManager = new UserDetailsManager();
      userManager.remove(mem.getId());
    }

    // Write results
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("unsubscribe");{
      out.field("email", email);
      out.startCollection("memberships", OutputPrinter.CollectionOption.JSON_ONLY);{
        for (Membership membership : memberships) {
          out.writeMembership(membership, UniversalPrinter.MembershipFormatOption.GROUP_ONLY, null, MemberDetailsConfig.Visibility.MEMBER, db);
        }
      }out.endCollection();
    }out.endObject();
    out.flush();
  }

  /**
   * @param db      The current database
   * @param group   The group
   * @param member  The member
   *
   * @return the list of memberships
   *
   * @throws QueryFailedException SQL exception
   */
  public List<Membership> getMemberships(Database db, Group group, Member member) throws QueryFailedException {

    List<Membership> memberships = new ArrayList<>();

    Membership membership = MemberForGroupRule.getMembership(group, member, true, false, db);
    if (membership != null) {
      memberships.add(membership);

      Collection<GroupForGroup> subgroups = membership.getSubgroups();
      for (GroupForGroup subgroup : subgroups) {
        Group sg = subgroup.getMemberGroup();
        Membership subMembership = MemberForGroupRule.getMembership(sg, member, false, false, db);
        if (subMembership != null)
          memberships.add(subMembership);
      }
    }

    return memberships;
  }

  /**
   * Change the membership of the member for the group if the member already has a membership,
   * do nothing otherwise.
   *
   * @param db            The database
   * @param group         The group
   * @param mem           The member
   * @param notification  The new notification (if not null)
   * @param deregister    Deregister the member
   *
   * @throws DeleteFailedException SQL exception
   */
  private static void updateMembership(Database db, Group group, Member mem,
      Notification notification, boolean deregister) throws DeleteFailedException {

    MemberForGroup mfg = Memberships.getMemberForGroup(mem, group);
    if (mfg != null) {

      if (deregister) {
        if (mfg.getModerator() != null) {
          Memberships.removeAsModerator(mfg, db);
        }
        mfg.setEditor(Boolean.FALSE);
        mfg.setEditorFlags("d");

      } else if (notification != null) {
        mfg.setNotification(notification.type());
      }
    }
  }

}
