package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

/**
 * Lets through who may archive a document: who may edit it in the group.
 *
 * @see EditURICheck
 */
public final class ArchiveURICheck implements PermissionCheck {

  private final URI uri;

  private final Group group;

  /**
   * @param uri   The document.
   * @param group The group it is archived through, <code>null</code> for any group holding it.
   */
  public ArchiveURICheck(URI uri, Group group) {
    this.uri = uri;
    this.group = group;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) throws DatabaseException {
    // A null document refuses. A null group lets through a contributor of any group holding the
    // document.
    return this.uri != null && Rules.canEditURI(db, perm, this.group, this.uri);
  }

}
