package com.obvavik.db.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

/**
 * A link between documents or a message about them: a comment, task, workflow, xref, edit
 * or member data, with its contents, the locators it points to and its replies.
 */
public class XLink extends DBObject {

  /**
   * The three Boolean flags below may be null; their getters treat null as false, so an unset flag
   * reads the same as false.
   */
  private Long id;
  private String type;
  private String contentRole;
  private String contentTitle;
  private String labels;
  private Date created;
  private Member member;
  private String authorName;
  private String authorEmail;
  private Date modifiedDate;
  private Member modifiedBy;
  private String status;
  private Date statusChangedDate;
  private Member statusChangedBy;
  private String priority;
  private Date dueDate;
  private Member assignedTo;
  private Date assignedDate;
  private Boolean accepted;
  private Boolean moderatorOnly;
  private Boolean archived;
  private XLink threadEnd;
  /**
   * These sets start empty and have no setters, so the Col getters never return null. They hand
   * out the live set, so adding through them skips the back-references the add methods set.
   */
  private Collection<Content> contents = new HashSet<>();
  private Collection<LocatorForXLink> locatorsForXLink = new HashSet<>();
  private Collection<XLink> replies = new HashSet<>();
  private Collection<Group> groups = new HashSet<>();

  /**
   * @param db the database the xlink will be inserted in
   * @return a new xlink, not yet stored
   * @throws CreateFailedException if it cannot be made
   */
  public static XLink create(Database db) throws CreateFailedException {
    // The instance is built by the inherited factory and is not stored until insert is called.
    return create(db, XLink.class);
  }

  @Override
  public XLink insert(Database db) throws InsertFailedException {
    // Narrows the inherited result so callers get an XLink without casting.
    return (XLink) super.insert(db);
  }

  @Override
  public Long getId() { return this.id; }

  /** @return the type of link */
  public String getType() { return this.type; }

  /** @param type the type of link */
  public void setType(String type) { this.type = type; }

  /** @return the content role, for example "Comment" or "Workflow" */
  public String getContentRole() { return this.contentRole; }

  /** @param role the content role */
  public void setContentRole(String role) { this.contentRole = role; }

  /** @return the title */
  public String getContentTitle() { return this.contentTitle; }

  /** @param title the title */
  public void setContentTitle(String title) { this.contentTitle = title; }

  /** @return the labels, comma separated */
  public String getLabels() { return this.labels; }

  /** @param labels the labels, comma separated */
  public void setLabels(String labels) { this.labels = labels; }

  /** @return the creation date */
  public Date getDate() { return this.created; }

  /** @param date the creation date */
  public void setDate(Date date) { this.created = date; }

  /** @return the author, if a member */
  public Member getMember() { return this.member; }

  /** @param member the author */
  public void setMember(Member member) { this.member = member; }

  /** @return the name of the author */
  public String getAuthorName() { return this.authorName; }

  /** @param name the name of the author */
  public void setAuthorName(String name) { this.authorName = name; }

  /** @return the email of the author */
  public String getAuthorEmail() { return this.authorEmail; }

  /** @param email the email of the author */
  public void setAuthorEmail(String email) { this.authorEmail = email; }

  /** @return the last modified date */
  public Date getModifiedDate() { return this.modifiedDate; }

  /** @param date the last modified date */
  public void setModifiedDate(Date date) { this.modifiedDate = date; }

  /** @return the member who last modified it */
  public Member getModifiedBy() { return this.modifiedBy; }

  /** @param member the member who last modified it */
  public void setModifiedBy(Member member) { this.modifiedBy = member; }

  /** @return the status of the task or workflow */
  public String getStatus() { return this.status; }

  /** @param status the status */
  public void setStatus(String status) { this.status = status; }

  /** @return when the status last changed */
  public Date getStatusChangedDate() { return this.statusChangedDate; }

  /** @param date when the status last changed */
  public void setStatusChangedDate(Date date) { this.statusChangedDate = date; }

  /** @return who last changed the status */
  public Member getStatusChangedBy() { return this.statusChangedBy; }

  /** @param member who last changed the status */
  public void setStatusChangedBy(Member member) { this.statusChangedBy = member; }

  /** @return the priority */
  public String getPriority() { return this.priority; }

  /** @param priority the priority */
  public void setPriority(String priority) { this.priority = priority; }

  /** @return the due date */
  public Date getDueDate() { return this.dueDate; }

  /** @param date the due date */
  public void setDueDate(Date date) { this.dueDate = date; }

  /** @return the member the task is assigned to */
  public Member getAssignedTo() { return this.assignedTo; }

  /** @param member the member the task is assigned to */
  public void setAssignedTo(Member member) { this.assignedTo = member; }

  /** @return when the task was assigned */
  public Date getAssignedDate() { return this.assignedDate; }

  /** @param date when the task was assigned */
  public void setAssignedDate(Date date) { this.assignedDate = date; }

  /** @return whether a moderator accepted it (always for unmoderated comments) */
  public boolean getAccepted() { return Boolean.TRUE.equals(this.accepted); }

  /** @param accepted whether it is accepted */
  public void setAccepted(Boolean accepted) { this.accepted = accepted; }

  /** @return whether only moderators can see it */
  public boolean getModeratorOnly() { return Boolean.TRUE.equals(this.moderatorOnly); }

  /** @param moderatorOnly whether only moderators can see it */
  public void setModeratorOnly(Boolean moderatorOnly) { this.moderatorOnly = moderatorOnly; }

  /** @return whether it is archived */
  public boolean isArchived() { return Boolean.TRUE.equals(this.archived); }

  /** @param archived whether it is archived */
  public void setArchived(Boolean archived) { this.archived = archived; }

  /** @return the last reply of the thread this xlink is the root of */
  public XLink getThreadEnd() { return this.threadEnd; }

  /** @param end the last reply of the thread */
  public void setThreadEnd(XLink end) { this.threadEnd = end; }

  /** @return the contents */
  public Collection<Content> getContentsCol() { return this.contents; }

  /** @param content a content to add */
  public void addContents(Content content) {
    // The back-reference is set before the add, so the content points here even when an equal
    // content is already in the set and the add does nothing.
    content.setXLink(this);
    this.contents.add(content);
  }

  /** @return the locators this xlink points to */
  public Iterator<LocatorForXLink> getLocatorsForXLink() { return new ArrayList<>(this.locatorsForXLink).iterator(); }

  /** @return the locators this xlink points to */
  public Collection<LocatorForXLink> getLocatorsForXLinkCol() { return this.locatorsForXLink; }

  /** @param lfx a link to a locator */
  public void addLocatorsForXLink(LocatorForXLink lfx) {
    // The locator link is re-pointed to this xlink even when it is already held. It is not removed
    // from the set of any xlink it pointed to before.
    lfx.setXLink(this);
    // Adds only if no equal link is already held, so a link appears at most once by equals.
    if (!this.locatorsForXLink.contains(lfx)) this.locatorsForXLink.add(lfx);
  }

  /** @param lfx a link to a locator to remove */
  public void removeLocatorsForXLink(LocatorForXLink lfx) { this.locatorsForXLink.remove(lfx); }

  /** @return the replies (a thread root is among its own replies) */
  public Iterator<XLink> getReplies() { return new ArrayList<>(this.replies).iterator(); }

  /** @return the replies (a thread root is among its own replies) */
  public Collection<XLink> getRepliesCol() { return this.replies; }

  /** @param reply a reply to add */
  public void addReplies(XLink reply) {
    // Unlike contents and locators, a reply gets no back-reference here; the reply itself is not
    // changed.
    if (!this.replies.contains(reply)) this.replies.add(reply);
  }

  /** @param reply a reply to remove */
  public void removeReplies(XLink reply) { this.replies.remove(reply); }

  /** @return the groups this xlink belongs to */
  public Collection<Group> getGroupsCol() { return this.groups; }

  /** @param group a group to add */
  public void addGroups(Group group) {
    // Groups get no back-reference either; adding a group already held leaves the set unchanged.
    if (!this.groups.contains(group)) this.groups.add(group);
  }
}
