package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

/**
 * Lets through who may see the OAuth clients and tokens of a member: the member himself or an
 * administrator, logged in through the session of this server.
 */
public final class ViewOAuthMemberCheck implements PermissionCheck {

  private final Member member;

  /**
   * @param member The member.
   */
  public ViewOAuthMemberCheck(Member member) {
    this.member = member;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    // Unlike ViewMemberCheck, a missing member is refused even to an administrator, and any login
    // other than an internal one is refused.
    return this.member != null && perm.isInternal()
        && (this.member.getId().equals(perm.getMemberId()) || perm.isAdministrator());
  }

}
