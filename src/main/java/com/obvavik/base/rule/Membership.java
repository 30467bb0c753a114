package com.obvavik.base.rule;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A member's membership of a group: the member's own membership of the group, or the member's
 * membership of a subgroup through which the member belongs to the group.
 *
 * @see MemberForGroupRule#getMembership(Group, Member, boolean, boolean, com.obvavik.db.Database)
 */
public final class Membership {

  private final Member member;
  private final Group group;
  private final MemberForGroup memberForGroup;
  private final List<GroupForGroup> subgroups;

  /**
   * @param member         The member.
   * @param group          The group.
   * @param memberForGroup The member's own membership: of the group, or of the last subgroup.
   * @param subgroups      The subgroup links from the group down to the member's subgroup, empty
   *                       for the member's own membership of the group.
   */
  Membership(Member member, Group group, MemberForGroup memberForGroup, List<GroupForGroup> subgroups) {
    this.member = member;
    this.group = group;
    this.memberForGroup = memberForGroup;
    // List.copyOf makes an unmodifiable copy and throws on null elements. A null list is not
    // allowed either.
    this.subgroups = List.copyOf(subgroups);
  }

  /** @return The member. */
  public Member getMember() {
    return this.member;
  }

  /** @return The group. */
  public Group getGroup() {
    return this.group;
  }

  /**
   * @return The member's own membership this one rests on: of the group itself, or of the
   *         subgroup the member belongs to.
   */
  public MemberForGroup getMemberForGroup() {
    return this.memberForGroup;
  }

  /**
   * @return The id of the member's own membership of the group, <code>null</code> when the member
   *         belongs to the group through subgroups.
   */
  public Long getMemberForGroupID() {
    // A membership through subgroups has no own row of this group, so no id is given.
    return this.subgroups.isEmpty() ? this.memberForGroup.getId() : null;
  }

  /**
   * @return The subgroup links through which the member belongs to the group, from the group
   *         down; empty for the member's own membership of the group.
   */
  public List<GroupForGroup> getSubgroups() {
    // A modifiable copy, so callers cannot change the stored links.
    return new ArrayList<>(this.subgroups);
  }

  /**
   * @return The notification the member gets for the group: the one the nearest subgroup link
   *         to the group sets, otherwise the member's own; <code>null</code> if not known.
   */
  public Notification getNotification() {
    // Links run from the group down, so the first link with a notification set is the nearest to
    // the group and wins over deeper ones.
    for (GroupForGroup link : this.subgroups) {
      if (link.getNotification() != null) return Notification.forType(link.getNotification());
    }
    // Reached when no link sets a notification, including the member's own membership of the
    // group.
    return Notification.forType(this.memberForGroup.getNotification());
  }
}
