package com.obvavik.base.permission;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

/**
 * Lets through who may edit an xlink: its author, the managers and moderators of one of its
 * groups, and the administrators; the URI it is on must be seen. Changing what was set when it was
 * created (moderating it) is not for the author.
 */
public class EditXLinkCheck implements PermissionCheck {

  private final URI uri;

  private final XLink xlink;

  /**
   * Not final: it must be set before isAllowed runs, and it defaults to false.
   */
  private boolean changeCreated;

  /**
   * @param uri   The URI the xlink is on, <code>null</code> if none.
   * @param xlink The xlink.
   */
  public EditXLinkCheck(URI uri, XLink xlink) {
    this.uri = uri;
    this.xlink = xlink;
  }

  /**
   * @param changeCreated Whether what was set when the xlink was created is changed.
   */
  public void setChangeCreated(boolean changeCreated) {
    this.changeCreated = changeCreated;
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) throws DatabaseException {
    // Without a URI the view step is skipped. The URI is seen through any group holding it, not
    // through the xlink's groups.
    if (this.xlink == null || (this.uri != null && !Rules.canViewURI(db, perm, null, this.uri))) return false;
    // When changeCreated is set, the author rule no longer applies, but administrators still pass.
    if (perm.isAdministrator() || (!this.changeCreated && Rules.isAuthor(perm, this.xlink))) return true;
    // An xlink with no groups leaves only its author and the administrators.
    return this.xlink.getGroupsCol().stream().anyMatch(g -> Rules.hasRole(perm, g, UserDetails.MANAGER, UserDetails.MODERATOR));
  }

}
