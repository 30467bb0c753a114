package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

/**
 * A subgroup link: the members of the member group are members of the main group.
 *
 * <p>Listed, notification and role flags left <code>null</code> are inherited from each
 * member's membership of the subgroup.
 */
public class GroupForGroup extends DBObject {

  private Long id;
  private Group group;
  private Group memberGroup;
  private Boolean listed;
  private String notification;
  private String roleFlags;

  /**
   * @param db the database
   * @return a new link, not yet stored
   * @throws CreateFailedException if it cannot be made
   */
  public static GroupForGroup create(Database db) throws CreateFailedException {
    return create(db, GroupForGroup.class);
  }

  @Override
  public GroupForGroup insert(Database db) throws InsertFailedException {
    // Narrows the return type so callers get a GroupForGroup without a cast.
    return (GroupForGroup) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  /** @return the main group */
  public Group getGroup() {
    return this.group;
  }

  /** @param group the main group, <code>null</code> to detach the link */
  public void setGroup(Group group) {
    // Setting the same group again returns here; otherwise the link would be dropped from that
    // group's list and added back.
    if (this.group == group) return;
    Group old = this.group;
    // The field changes before either group is told, so both calls see the link already pointing
    // at the new group.
    this.group = group;
    if (old != null) old.linkSubgroup(this, false);
    if (group != null) group.linkSubgroup(this, true);
  }

  /** @return the subgroup */
  public Group getMemberGroup() {
    return this.memberGroup;
  }

  /** @param memberGroup the subgroup */
  public void setMemberGroup(Group memberGroup) {
    // Unlike setGroup, this tells neither the old nor the new subgroup about the link.
    this.memberGroup = memberGroup;
  }

  /** @return whether the subgroup's members are listed, <code>null</code> to inherit */
  public Boolean getListed() {
    return this.listed;
  }

  /** @param listed whether the subgroup's members are listed, <code>null</code> to inherit */
  public void setListed(Boolean listed) {
    this.listed = listed;
  }

  /** @return the notification type in lower case, <code>null</code> to inherit */
  public String getNotification() {
    return this.notification;
  }

  /** @param notification the notification type, <code>null</code> to inherit */
  public void setNotification(String notification) {
    this.notification = notification;
  }

  /** @return the role flags of the subgroup's members, <code>null</code> to inherit */
  public String getRoleFlags() {
    return this.roleFlags;
  }

  /** @param roleFlags the role flags of the subgroup's members, <code>null</code> to inherit */
  public void setRoleFlags(String roleFlags) {
    this.roleFlags = roleFlags;
  }
}
