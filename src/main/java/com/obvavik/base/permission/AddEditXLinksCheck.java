package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

/**
 * Lets through who may add and edit xlinks (comments, fragment edits) on a document in a group:
 * the members of the group who may see the document, and the administrators. Whether the member
 * is a contributor is recorded (see {@link Permissions#getAddEditXLinks()}).
 */
public final class AddEditXLinksCheck implements PermissionCheck {

  private final Group group;

  private final URI uri;

  /**
   * @param group The group.
   * @param uri   The document.
   */
  public AddEditXLinksCheck(Group group, URI uri) {
    this.group = group;
    this.uri = uri;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) throws DatabaseException {
    // A null group, or a member of the group who is not an administrator, is refused before the
    // database is read.
    if (this.group == null || !(perm.isAdministrator() || Rules.isMember(perm, this.group))) return false;
    boolean ok = Rules.canViewURI(db, perm, this.group, this.uri);
    // This must run after canViewURI. When ok is false, canContribute is skipped, so this call is
    // what clears the flag.
    perm.setAddEditXLinks(ok && Rules.canContribute(perm, this.group));
    return ok;
  }

}
