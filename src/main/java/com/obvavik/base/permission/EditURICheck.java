package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

/**
 * Lets through who may edit documents: the contributors of the group (not archived) and the
 * administrators; a document must be in the group, an address in one of its folders. External
 * URLs are edited by who may edit all URLs.
 */
public final class EditURICheck implements PermissionCheck {

  private final Group group;

  private final URI uri;

  private final String url;

  private final GroupURI folder;

  /**
   * Each public constructor sets at most one of uri, url and folder. isAllowed tests folder first,
   * then url, then the group and document.
   */
  private EditURICheck(Group group, URI uri, String url, GroupURI folder) {
    this.group = group;
    this.uri = uri;
    this.url = url;
    this.folder = folder;
  }

  /**
   * @param group The group the documents are edited in.
   */
  public EditURICheck(Group group) {
    this(group, null, null, null);
  }

  /**
   * @param group The group.
   * @param url   The address of the document or folder, which must be in a folder of the group.
   */
  public EditURICheck(Group group, String url) {
    this(group, null, url, null);
  }

  /**
   * @param group The group, <code>null</code> for any group holding the URI.
   * @param uri   The URI.
   */
  public EditURICheck(Group group, URI uri) {
    this(group, uri, null, null);
  }

  /**
   * @param uri The URI, edited through any group holding it.
   */
  public EditURICheck(URI uri) {
    this(null, uri, null, null);
  }

  /**
   * @param folder The folder, edited through any of its groups.
   */
  public EditURICheck(GroupURI folder) {
    this(null, null, null, folder);
  }

  @Override
  public boolean isAllowed(Database db, Permissions perm) throws DatabaseException {
    if (this.folder != null) {
      // A contributor of any one of the folder's groups passes. A folder with no groups refuses.
      for (Group g : this.folder.getGroupsCol()) {
        if (Rules.canContribute(perm, g)) return true;
      }
      return false;
    }
    // A null group fails canContribute, so inFolders is never given a null group. The contributor
    // flag is recorded even when the address is outside the folders.
    if (this.url != null) return Rules.canContribute(perm, this.group) && Rules.inFolders(this.group, this.url);
    // When both group and document are null, the check refuses without reading the database.
    return (this.group != null || this.uri != null) && Rules.canEditURI(db, perm, this.group, this.uri);
  }

}
