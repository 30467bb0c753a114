package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

/**
 * Lets through who may see a URI: a document through a group holding it that the member may see,
 * an external URL if logged in. With a group, the URI must be seen through that group.
 */
public final class ViewURICheck implements PermissionCheck {

  private final Group group;

  private final URI uri;

  /**
   * @param uri The URI.
   */
  public ViewURICheck(URI uri) {
    this(null, uri);
  }

  /**
   * @param group The group the URI is seen through, <code>null</code> for any.
   * @param uri   The URI, <code>null</code> to see the group only.
   */
  public ViewURICheck(Group group, URI uri) {
    this.group = group;
    this.uri = uri;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) throws DatabaseException {
    // With neither a group nor a URI there is nothing to see, so it is refused without a query; a
    // null on one side is left to Rules.canViewURI.
    return (this.group != null || this.uri != null) && Rules.canViewURI(db, perm, this.group, this.uri);
  }

}
