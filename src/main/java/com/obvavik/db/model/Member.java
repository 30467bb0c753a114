package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.Predicates.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A member: a person with an account.
 *
 * <p>The submit preferences are flags, one letter each: 'p' a password change is required,
 * 'u' the account awaits activation, 'v' set after too many out-of-office replies.
 */
public class Member extends DBObject {

  /**
   * Null until the member is stored.
   */
  private Long id;
  private String username;
  private String email;
  private String firstName;
  private String surname;
  private String password;
  private Date created;
  private Date activated;
  private Date lastPasswordChange;
  /**
   * Each preference is one letter in this string, as listed in the class comment; a flag is on
   * when its letter is present.
   */
  private String submitPref;
  /**
   * Null means never counted, which is not the same as 0; code that adds to the count must allow
   * for null.
   */
  private Integer bounceReceived;
  private Set<MemberForGroup> groupsForMember = new HashSet<>();

  /**
   * @param db the database
   * @return a new member, not yet stored
   * @throws CreateFailedException if it cannot be made
   */
  public static Member create(Database db) throws CreateFailedException {
    return create(db, Member.class);
  }

  @Override
  public Member insert(Database db) throws InsertFailedException {
    // Narrows the return type so callers get a Member without a cast.
    return (Member) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  /** @return the login name */
  public String getUsername() {
    return this.username;
  }

  /** @param username the login name */
  public void setUsername(String username) {
    this.username = username;
  }

  /** @return the email address, "No Email" when the member has none */
  public String getEmail() {
    // Not always an address: a member without one has the text "No Email" here.
    return this.email;
  }

  /** @param email the email address */
  public void setEmail(String email) {
    this.email = email;
  }

  /** @return the first name */
  public String getFirstName() {
    return this.firstName;
  }

  /** @param firstName the first name */
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  /** @return the surname */
  public String getSurname() {
    return this.surname;
  }

  /** @param surname the surname */
  public void setSurname(String surname) {
    this.surname = surname;
  }

  /** @return the encoded and salted password */
  public String getPassword() {
    return this.password;
  }

  /** @param password the encoded and salted password */
  public void setPassword(String password) {
    // Takes the encoded and salted form, so the value is stored as given.
    this.password = password;
  }

  /** @return when the account was created */
  public Date getCreated() {
    return this.created;
  }

  /** @param created when the account was created */
  public void setCreated(Date created) {
    this.created = created;
  }

  /** @return when the account was activated, <code>null</code> if it is not */
  public Date getActivated() {
    return this.activated;
  }

  /** @param activated when the account was activated */
  public void setActivated(Date activated) {
    this.activated = activated;
  }

  /** @return when the password was last changed */
  public Date getLastPasswordChange() {
    return this.lastPasswordChange;
  }

  /** @param lastPasswordChange when the password was last changed */
  public void setLastPasswordChange(Date lastPasswordChange) {
    this.lastPasswordChange = lastPasswordChange;
  }

  /** @return the flags of the member's preferences */
  public String getSubmitPref() {
    return this.submitPref;
  }

  /** @param submitPref the flags of the member's preferences */
  public void setSubmitPref(String submitPref) {
    this.submitPref = submitPref;
  }

  /** @return how many bounced or out-of-office replies came in a row, <code>null</code> if never counted */
  public Integer getBounceReceived() {
    return this.bounceReceived;
  }

  /** @param bounceReceived how many bounced or out-of-office replies came in a row */
  public void setBounceReceived(Integer bounceReceived) {
    this.bounceReceived = bounceReceived;
  }

  /**
   * @return the memberships of this member, over a copy so that they can be deleted while iterating
   */
  public Iterator<MemberForGroup> getGroupsForMember() {
    // The iterator runs over a copy, so deleting memberships while iterating does not throw
    // ConcurrentModificationException.
    return getGroupsForMemberCol().iterator();
  }

  /**
   * @return a copy of the memberships of this member
   */
  public Collection<MemberForGroup> getGroupsForMemberCol() {
    // Changes to the returned list do not reach this member.
    return new ArrayList<>(this.groupsForMember);
  }

  /**
   * @param predicate the filter and order to apply
   * @return the memberships of this member that match the predicate, in its order
   */
  public Collection<MemberForGroup> getGroupsForMemberCol(Predicate predicate) {
    // The predicate is given the member's own set, not a copy.
    return predicate.select(MemberForGroup.class, this.groupsForMember);
  }

  /** Keeps the membership list in step when a membership names this member. */
  void linkMembership(MemberForGroup mfg, boolean add) {
    // Package-private; MemberForGroup.setMember calls it. Adding a membership already in the set,
    // or removing one not in it, has no effect.
    if (add) this.groupsForMember.add(mfg);
    else this.groupsForMember.remove(mfg);
  }

  @Override
  public String toString() {
    // Shows only id and username, so the password never reaches logs through this.
    return "Member["+this.id+", "+this.username+"]";
  }
}
