package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

/**
 * Lets through who may add a version to a document: who may edit it in the group.
 *
 * @see EditURICheck
 */
public final class AddVersionCheck implements PermissionCheck {

  private final Group group;

  private final URI uri;

  /**
   * @param group The group, <code>null</code> for any group holding the document.
   * @param uri   The document.
   */
  public AddVersionCheck(Group group, URI uri) {
    this.group = group;
    this.uri = uri;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) throws DatabaseException {
    // Without a document nobody passes. A null group lets through the contributors of any group
    // holding the document.
    return this.uri != null && Rules.canEditURI(db, perm, this.group, this.uri);
  }

}
