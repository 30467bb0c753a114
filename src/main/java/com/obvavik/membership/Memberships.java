package com.obvavik.membership;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Moderator;
import com.obvavik.db.model.Role;
import com.obvavik.member.MemberErrorID;

import java.util.Collection;

import org.slf4j.LoggerFactory;

/**
 * Utilities for members
 */
public class Memberships {

  /**
   * Find in the group's members who is the group moderator, if any
   *
   * @param group The group to check
   * @param db The database
   *
   * @return The moderator, null if none
   */
  protected static MemberForGroup findModerator(Group group, Database db) {

    Collection<MemberForGroup> mfgs;
    try {
      mfgs = DatabaseQuery.getMemberForGroupsByGroupId(db, group.getId());
    } catch (QueryFailedException ex) {
      LoggerFactory.getLogger(Memberships.class).error("Failed to load group members", ex);
      return null;
    }

    for (MemberForGroup mfg : mfgs) {
      if (mfg.getModerator() != null) {
        return mfg;
      }
    }

    return null;
  }

  /**
   * Add the member as moderator for the group
   *
   * @param mfg the relation
   * @param db  the database
   */
  protected static void setAsModerator(MemberForGroup mfg, Database db)
      throws InsertFailedException, CreateFailedException {
    if (mfg.getModerator() != null) throw new IllegalArgumentException("Member is already a moderator");

    Moderator mod = Moderator.create(db);
    mod.setQuota(0);
    mod.setQuotaReceived(0);
    mod = mod.insert(db);

    mfg.setModerator(mod);
  }

  /**
   * Remove the member as moderator for the group
   *
   * @param mfg The relation
   * @param db The database
   */
  protected static void removeAsModerator(MemberForGroup mfg, Database db) throws DeleteFailedException {

    if (mfg.getModerator() == null) return; // not a moderator, nothing else to do

    Moderator mod = mfg.getModerator();
    mfg.setModerator(null);
    mod.delete(db);
  }

  /**
   * Find the relation between the member and the group
   *
   * @param member The member
   * @param group The group parent
   *
   * @return the relation between the member and the group, or null if none
   */
  protected static MemberForGroup getMemberForGroup(Member member, Group group) {
    for (MemberForGroup mfg : member.getGroupsForMemberCol()) {
      if (mfg.getGroup().getId().equals(group.getId())) return mfg;
    }
    return null;
  }


  /**
   * Check if a group role is valid or not
   *
   * @param role the role
   * @param res the response if the role is not defined
   *
   * @return true if the role is valid or not specified
   */
  protected static boolean checkRole(String role, GeneratorResponse res) {
    if (role != null) {
      if (Role.forAttribute(role) != null)
        return true;
      if (Role.forTitle(role) != null)
        return true;
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_ROLE);
      return false;
    }
    return true; // true by default
  }
}
