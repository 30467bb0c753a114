package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

/**
 * Lets a member act as a member: the member himself or an administrator, logged in; with another
 * check, that one must pass too.
 */
public final class ViewMemberCheck implements PermissionCheck {

  private final Member member;

  private final PermissionCheck check;

  /**
   * @param member The member acted as.
   */
  public ViewMemberCheck(Member member) {
    this(member, null);
  }

  /**
   * @param member The member acted as.
   * @param check  The check that must pass too, <code>null</code> for none.
   */
  public ViewMemberCheck(Member member, PermissionCheck check) {
    this.member = member;
    this.check = check;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) throws DatabaseException {
    if (this.member == null || !perm.isLoggedIn()) return false;
    if (!this.member.getId().equals(perm.getMemberId()) && !perm.isAdministrator()) return false;
    return this.check == null || this.check.isAllowed(db, perm);
  }

}
