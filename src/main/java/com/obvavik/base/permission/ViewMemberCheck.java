package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

/**
 * Lets a member act as a member: the member himself or an administrator, logged in; with another
 * check, that one must pass too. A member not found passes for an administrator, who is then told
 * so by the generator.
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
    if (!perm.isLoggedIn()) return false;
    // A null member passes only for an administrator; otherwise the logged-in member must be that
    // member, or an administrator.
    if ((this.member == null || !this.member.getId().equals(perm.getMemberId())) && !perm.isAdministrator()) return false;
    // The extra check runs only after login and identity pass, so it never sees a visitor who is
    // not logged in.
    return this.check == null || this.check.isAllowed(db, perm);
  }

}
