package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A group, or a project (a group whose name has no '-').
 *
 * <p>The flags are letters; 'd' marks an archived group, 't' a group whose members are
 * contributors by default.
 */
public class Group extends DBObject {

  private Long id;
  private String name;
  private String title;
  private String description;
  private String owner;
  private String ownerDirectory;
  private String controlGroupName;
  private String detailsType;
  private String relatedURL;
  private String message;
  private String defaultNotification;
  private String flags;
  private Set<MemberForGroup> membersForGroup = new HashSet<>();
  private Set<GroupForGroup> memberGroups = new HashSet<>();
  private Set<GroupURI> groupURIs = new HashSet<>();

  /**
   * @param db the database
   * @return a new group, not yet stored
   * @throws CreateFailedException if it cannot be made
   */
  public static Group create(Database db) throws CreateFailedException {
    // The object is made through the persistence manager, so it is not yet stored until insert is
    // called.
    return create(db, Group.class);
  }

  @Override
  public Group insert(Database db) throws InsertFailedException {
    // Narrows the return type so callers get a Group without a cast.
    return (Group) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  /** @return the name, for example "acme" (a project) or "acme-docs" (a group) */
  public String getName() {
    return this.name;
  }

  /** @param name the name */
  public void setName(String name) {
    this.name = name;
  }

  /** @return the title */
  public String getTitle() {
    return this.title;
  }

  /** @param title the title */
  public void setTitle(String title) {
    this.title = title;
  }

  /** @return the description */
  public String getDescription() {
    return this.description;
  }

  /** @param description the description */
  public void setDescription(String description) {
    this.description = description;
  }

  /** @return the owner of the group, whose configuration (labels, templates) it uses */
  public String getOwner() {
    return this.owner;
  }

  /** @param owner the owner of the group */
  public void setOwner(String owner) {
    this.owner = owner;
  }

  /** @return the directory of the project whose templates the group uses */
  public String getOwnerDirectory() {
    return this.ownerDirectory;
  }

  /** @param ownerDirectory the directory of the project whose templates the group uses */
  public void setOwnerDirectory(String ownerDirectory) {
    this.ownerDirectory = ownerDirectory;
  }

  /** @return the name of the group whose members can see this group ("public" for all; its own name when private) */
  public String getControlGroupName() {
    return this.controlGroupName;
  }

  /** @param controlGroupName the name of the group whose members can see this group */
  public void setControlGroupName(String controlGroupName) {
    this.controlGroupName = controlGroupName;
  }

  /** @return the type of member details the group asks for */
  public String getDetailsType() {
    return this.detailsType;
  }

  /** @param detailsType the type of member details the group asks for */
  public void setDetailsType(String detailsType) {
    this.detailsType = detailsType;
  }

  /** @return the URL related to the group */
  public String getRelatedURL() {
    return this.relatedURL;
  }

  /** @param relatedURL the URL related to the group */
  public void setRelatedURL(String relatedURL) {
    this.relatedURL = relatedURL;
  }

  /** @return the message added to the group's notifications */
  public String getMessage() {
    return this.message;
  }

  /** @param message the message added to the group's notifications */
  public void setMessage(String message) {
    this.message = message;
  }

  /** @return the notification new members get by default */
  public String getDefaultNotification() {
    return this.defaultNotification;
  }

  /** @param defaultNotification the notification new members get by default */
  public void setDefaultNotification(String defaultNotification) {
    this.defaultNotification = defaultNotification;
  }

  /** @return the flags */
  public String getFlags() {
    return this.flags;
  }

  /** @param flags the flags */
  public void setFlags(String flags) {
    this.flags = flags;
  }

  /**
   * @param flag a flag letter
   * @return whether the group has that flag
   */
  public boolean hasFlag(char flag) {
    // Null flags mean no flag is set. For example, hasFlag('d') is true for an archived group.
    return this.flags != null && this.flags.indexOf(flag) >= 0;
  }

  /** @return a copy of the memberships of the group */
  public Collection<MemberForGroup> getMembersForGroupCol() {
    // The result is a copy, so adding to it does not change the group; use addMembersForGroup
    // instead.
    return new ArrayList<>(this.membersForGroup);
  }

  /**
   * Adds a membership to this group.
   *
   * @param mfg the membership
   */
  public void addMembersForGroup(MemberForGroup mfg) {
    // The membership set is not touched here; only linkMembership adds to it or removes from it.
    mfg.setGroup(this);
  }

  /** Keeps the membership list in step when a membership names this group. */
  void linkMembership(MemberForGroup mfg, boolean add) {
    // Because membersForGroup is a set, adding the same membership twice keeps one entry, and
    // removing an absent one does nothing.
    if (add) this.membersForGroup.add(mfg);
    else this.membersForGroup.remove(mfg);
  }

  /** @return a copy of the links to the subgroups of this group */
  public Collection<GroupForGroup> getMemberGroups() {
    // The result is a copy, so changes to it do not reach the group's subgroup links.
    return new ArrayList<>(this.memberGroups);
  }

  /**
   * Adds a subgroup link to this group.
   *
   * @param gfg the link, whose main group becomes this group
   */
  public void addGroupForGroup(GroupForGroup gfg) {
    // As with memberships, the subgroup set changes only through linkSubgroup, not here.
    gfg.setGroup(this);
  }

  /**
   * Removes a subgroup link from this group.
   *
   * @param gfg the link
   */
  public void removeGroupForGroup(GroupForGroup gfg) {
    // A link that belongs to another group is left unchanged.
    if (gfg.getGroup() == this) gfg.setGroup(null);
  }

  /** Keeps the subgroup list in step when a link names this group as main group. */
  void linkSubgroup(GroupForGroup gfg, boolean add) {
    if (add) this.memberGroups.add(gfg);
    else this.memberGroups.remove(gfg);
  }

  /** @return a copy of the group folders of this group */
  public Collection<GroupURI> getGroupURIsCol() {
    // The result is a copy, so adding to it does not link a folder; use addGroupURI instead.
    return new ArrayList<>(this.groupURIs);
  }

  /**
   * Adds a group folder to this group, on both sides of the link.
   *
   * @param folder the group folder
   */
  public void addGroupURI(GroupURI folder) {
    // This group is added to the folder's groups only when absent, so repeated calls do not
    // duplicate it there. The group's own set ignores duplicates anyway.
    if (!folder.getGroupsCol().contains(this)) folder.getGroupsCol().add(this);
    this.groupURIs.add(folder);
  }

  @Override
  public String toString() {
    // Only the id and name are printed, and either may be null before the group is filled in and
    // stored.
    return "Group["+this.id+", "+this.name+"]";
  }
}
