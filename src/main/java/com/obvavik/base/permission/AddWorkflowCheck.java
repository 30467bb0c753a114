package com.obvavik.base.permission;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.util.List;

/**
 * Lets through who may set the workflow of a document: who may edit it in the group; to change
 * the workflow of approved documents, an approver or manager of the group (or an administrator).
 */
public final class AddWorkflowCheck implements PermissionCheck {

  private final Group group;

  private final URI uri;

  private final List<String> statuses;

  /**
   * @param group The group, <code>null</code> for any group holding the document.
   * @param uri   The document.
   */
  public AddWorkflowCheck(Group group, URI uri) {
    // With no statuses, the approver step never applies and editing the document is enough.
    this(group, uri, List.of());
  }

  /**
   * @param group    The group, <code>null</code> for any group holding the document.
   * @param uri      The document.
   * @param statuses The workflow statuses the documents are in.
   */
  public AddWorkflowCheck(Group group, URI uri, List<String> statuses) {
    this.group = group;
    this.uri = uri;
    // The list is copied, so later changes to the caller's list do not change the check. A null
    // list or a null status throws NullPointerException.
    this.statuses = List.copyOf(statuses);
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) throws DatabaseException {
    if (this.uri == null || !Rules.canEditURI(db, perm, this.group, this.uri)) return false;
    // The approver step applies only when some status is "approved", in any letter case.
    if (perm.isAdministrator() || this.statuses.stream().noneMatch("approved"::equalsIgnoreCase)) return true;
    // With no group, an approver or manager role in any group holding the document passes, not
    // only in the group that allowed the edit.
    for (Group g : this.group != null ? List.of(this.group) : Rules.groupsOf(db, this.uri)) {
      if (Rules.hasRole(perm, g, UserDetails.APPROVER, UserDetails.MANAGER)) return true;
    }
    return false;
  }

}
