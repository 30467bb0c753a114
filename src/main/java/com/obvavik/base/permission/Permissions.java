package com.obvavik.base.permission;

import com.obvavik.base.web.UserDetails;

/**
 * Who asks, as found by {@link PermissionManager} for a check: the member logged in (if any),
 * the member's details, and what the checks passed found out.
 *
 * <p>A caller makes one and passes it to the permission manager, then reads it.
 */
public final class Permissions {

  /**
   * All are set together by set(); none are set before the first check.
   */
  private Long memberId;

  private UserDetails details;

  private boolean internal;

  private boolean addEditXLinks;

  /**
   * Nobody yet: the permission manager fills it in.
   */
  public Permissions() {
  }

  /**
   * @return The id of the member who asks, <code>null</code> if not logged in.
   */
  public Long getMemberId() {
    return this.memberId;
  }

  /**
   * @return The details of the member who asks (no group if not logged in), <code>null</code>
   *         before a check.
   */
  public UserDetails getUserDetails() {
    return this.details;
  }

  /**
   * @return Whether the member who asks is logged in.
   */
  public boolean isLoggedIn() {
    // Decided by the member id only, not by the details.
    return this.memberId != null;
  }

  /**
   * @return Whether the member may add and edit xlinks (is a contributor) in the group of the last
   *         check about a group.
   */
  public boolean getAddEditXLinks() {
    return this.addEditXLinks;
  }

  /**
   * @return Whether the member is logged in through the session of this server, rather than with
   *         a token.
   */
  boolean isInternal() {
    return this.internal;
  }

  void set(Long memberId, UserDetails details, boolean internal) {
    this.memberId = memberId;
    this.details = details;
    this.internal = internal;
    // Cleared on every check, so an object used again does not report the previous check's result.
    this.addEditXLinks = false;
  }

  void setAddEditXLinks(boolean addEditXLinks) {
    // Each call to canContribute overwrites this; the last call wins.
    this.addEditXLinks = addEditXLinks;
  }

  /**
   * @return Whether the member is an administrator.
   */
  boolean isAdministrator() {
    // False before the first check, while the details are still null.
    return this.details != null && this.details.isAdministrator();
  }

}
