package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules about memberships: a member in a group, directly or through subgroups.
 *
 * <p>A membership whose editor flags hold 'd' is one the member left (deregistered).
 */
public final class MemberForGroupRule {

  private MemberForGroupRule() {
  }

  /**
   * @param mfg A membership.
   * @return Whether the member left the group (deregistered).
   */
  public static boolean isDeletedMember(MemberForGroup mfg) {
    // Null flags mean a current membership. A 'd' anywhere in the flags marks one the member left.
    return mfg.getEditorFlags() != null && mfg.getEditorFlags().indexOf('d') >= 0;
  }

  /**
   * Finds the membership of a member in a group: the member's own membership of the group, or,
   * when asked, the membership through the nearest subgroup the member belongs to.
   *
   * @param group     The group.
   * @param member    The member.
   * @param subgroups Whether to look through the subgroups of the group.
   * @param deleted   Whether the member's own membership counts when the member left the group.
   * @param db        The database.
   * @return The membership, <code>null</code> if the member does not belong to the group.
   * @throws QueryFailedException If the database fails.
   */
  public static Membership getMembership(Group group, Member member, boolean subgroups, boolean deleted, Database db)
      throws QueryFailedException {
    MemberForGroup own = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId());
    // The member's own membership wins over any path through subgroups. A left one counts only
    // when deleted is asked; otherwise the search goes on through the subgroups.
    if (own != null && (deleted || !isDeletedMember(own))) return new Membership(member, group, own, List.of());
    if (!subgroups) return null;
    MembershipCache cache = new MembershipCache();
    // The cached path may predate changes to memberships or subgroup links, so it is checked
    // against the database.
    Membership found = throughSubgroups(group, member, cache.get(db, member).get(group.getId()), db);
    // Only a group the cache knows is read again, and only once. A group missing from the cache is
    // taken as no membership.
    if (found == null && cache.get(db, member).containsKey(group.getId())) {
      // What the cache holds has changed since: read it again
      cache.remove(member.getId());
      found = throughSubgroups(group, member, cache.get(db, member).get(group.getId()), db);
    }
    return found;
  }

  /**
   * @param path The ids of the groups from the group down to the member's own group.
   * @return The membership through that path, <code>null</code> if there is none or the path no
   *         longer holds.
   */
  private static Membership throughSubgroups(Group group, Member member, List<Long> path, Database db)
      throws QueryFailedException {
    // A path of one id is the group itself, whose own membership was already checked above.
    if (path == null || path.size() < 2) return null;
    List<GroupForGroup> links = new ArrayList<>();
    for (int i = 1; i < path.size(); i++) {
      GroupForGroup link = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(db, path.get(i - 1), path.get(i));
      if (link == null) return null;
      links.add(link);
    }
    // The last id is the group holding the member's own membership. A left membership there breaks
    // the path.
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, path.get(path.size() - 1), member.getId());
    if (mfg == null || isDeletedMember(mfg)) return null;
    return new Membership(member, group, mfg, links);
  }
}
