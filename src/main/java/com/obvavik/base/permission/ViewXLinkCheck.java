package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.XLink;

import java.util.Objects;

/**
 * Lets through who may see an xlink (a comment, for example): its author, who may see one of its
 * groups, and the administrators. With a group, the xlink must be in that group and the group seen.
 */
public final class ViewXLinkCheck implements PermissionCheck {

  private final Group group;

  private final XLink xlink;

  /**
   * @param xlink The xlink.
   */
  public ViewXLinkCheck(XLink xlink) {
    this(null, xlink);
  }

  /**
   * @param group The group it is seen through, <code>null</code> for any of its groups.
   * @param xlink The xlink.
   */
  public ViewXLinkCheck(Group group, XLink xlink) {
    this.group = group;
    this.xlink = xlink;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) {
    if (this.xlink == null) return false;
    // Ids are compared with Objects.equals, so a group and an xlink group that both have a null id
    // count as the same group.
    if (this.group != null && this.xlink.getGroupsCol().stream().noneMatch(g -> Objects.equals(g.getId(), this.group.getId()))) return false;
    // Through a given group, being the author or an administrator adds nothing: only seeing that
    // group counts.
    if (this.group != null) return Rules.canView(perm, this.group);
    if (perm.isAdministrator() || Rules.isAuthor(perm, this.xlink)) return true;
    // An xlink in no group passes here only for its author or an administrator.
    return this.xlink.getGroupsCol().stream().anyMatch(g -> Rules.canView(perm, g));
  }

}
