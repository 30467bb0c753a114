package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

/**
 * A membership: a member in a group, with the member's role and notification for that group.
 *
 * <p>The editor flags hold the role, one letter each: 'a' approver, 'm' manager; 'd' marks a
 * member who left the group (deregistered).
 */
public class MemberForGroup extends DBObject {

  private Long id;
  private Member member;
  private Group group;
  private Boolean listed;
  private String notification;
  /**
   * Together with the flags this stores a Role. Role gives reviewer and moderator the same values,
   * and approver and moderator-and-approver the same values, so these two fields alone cannot tell
   * those pairs apart.
   */
  private Boolean editor;
  /**
   * One letter per flag, as listed in the class comment; 'd' marks a member who left and is kept
   * alongside the role letters.
   */
  private String editorFlags;
  /**
   * Null for every member except the group's moderator.
   */
  private Moderator moderator;
  private MemberGroupDetails memberGroupDetails;

  /**
   * @param db the database
   * @return a new membership, not yet stored
   * @throws CreateFailedException if it cannot be made
   */
  public static MemberForGroup create(Database db) throws CreateFailedException {
    return create(db, MemberForGroup.class);
  }

  @Override
  public MemberForGroup insert(Database db) throws InsertFailedException {
    // Narrows the return type so callers get a MemberForGroup without a cast.
    return (MemberForGroup) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  /** @return the member */
  public Member getMember() {
    return this.member;
  }

  /** @param member the member, whose membership list gets this membership */
  public void setMember(Member member) {
    // Setting the same member again returns here, leaving the member's set untouched.
    if (this.member == member) return;
    // The old member is told before the field changes; Member.linkMembership only edits its own
    // set, so the order makes no difference there.
    if (this.member != null) this.member.linkMembership(this, false);
    this.member = member;
    if (member != null) member.linkMembership(this, true);
  }

  /** @return the group */
  public Group getGroup() {
    return this.group;
  }

  /** @param group the group, <code>null</code> to detach the membership from its group */
  public void setGroup(Group group) {
    if (this.group == group) return;
    // The field changes before either group is told, so both calls see the membership already
    // pointing at the new group.
    Group old = this.group;
    this.group = group;
    if (old != null) old.linkMembership(this, false);
    if (group != null) group.linkMembership(this, true);
  }

  /** @return whether the member is listed in the group */
  public Boolean getListed() {
    return this.listed;
  }

  /** @param listed whether the member is listed in the group */
  public void setListed(Boolean listed) {
    this.listed = listed;
  }

  /** @return the notification type, for example "None" */
  public String getNotification() {
    return this.notification;
  }

  /** @param notification the notification type */
  public void setNotification(String notification) {
    this.notification = notification;
  }

  /** @return whether the member can edit in the group (contributor and above) */
  public Boolean getEditor() {
    return this.editor;
  }

  /** @param editor whether the member can edit in the group */
  public void setEditor(Boolean editor) {
    this.editor = editor;
  }

  /** @return the role flags */
  public String getEditorFlags() {
    return this.editorFlags;
  }

  /** @param editorFlags the role flags */
  public void setEditorFlags(String editorFlags) {
    this.editorFlags = editorFlags;
  }

  /** @return the moderator settings, <code>null</code> if the member is not the group's moderator */
  public Moderator getModerator() {
    return this.moderator;
  }

  /** @param moderator the moderator settings, <code>null</code> if not a moderator */
  public void setModerator(Moderator moderator) {
    this.moderator = moderator;
  }

  /** @return the member's details for this group, if any */
  public MemberGroupDetails getMemberGroupDetails() {
    return this.memberGroupDetails;
  }

  /** @param details the member's details for this group */
  public void setMemberGroupDetails(MemberGroupDetails details) {
    this.memberGroupDetails = details;
  }
}
