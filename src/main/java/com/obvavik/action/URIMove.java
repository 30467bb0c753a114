/*
 * Moves a batch of local documents to a destination given as a group URI id or a URI id.
 * initThread loads the group, creates a MoveURIThread, sets its destination and checks that the
 * member can edit it; when comment groups are supplied it also requires edit permission on the
 * current group. addObject then rejects URLs and queues each remaining document.
 */
package com.obvavik.action;

import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.publish.Publisher;
import com.obvavik.uri.MoveURIThread;

import java.util.Arrays;
import java.util.List;

/**
 * An implementation of an action to move a batch of URIs.
 */
public final class URIMove implements Action<URI> {

  /**
   * The thread implementation.
   */
  private MoveURIThread thread = null;

  /**
   * Edit permission is checked on each moved document; the destination is checked separately in
   * initThread.
   */
  @Override
  public PermissionCheck permissionCheck(URI obj) {
    return new EditURICheck(obj);
  }

  // Not used for the moment
  @Override
  public Publisher initPublisher(ActionProcessor<URI> action, Database db, Transaction tr) {
    return null;
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr)
      throws ActionException {

    Group group;
    try {
      group = GroupRule.getGroup(db, parent.getGroupName());
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group " + parent.getGroupName() + ": " + e.getMessage());
    }
    if (group == null) throw new ActionException("Invalid group " + parent.getGroupName());

    // Determine Permissions
    Permissions perm = new Permissions();

    // The thread is created first so the destination and comment groups read below can be set on
    // it.
    this.thread = MoveURIThread.newInstance(false, parent.getMemberUsername(), group);

    String guid = parent.getParameter("destination-guriid");
    String uid = parent.getParameter("destination-uriid");

    // check user has permission on a destination
    try {
      // "destination-guriid" wins when both are sent; "destination-uriid" is read only when it is
      // absent.
      if (guid != null) {
        Long destinationGroupURIID = Long.parseLong(guid);
        this.thread.setDestinationGroupURIID(destinationGroupURIID);
        // check if can access guri?
        GroupURI guri = DatabaseQuery.getGroupURIById(db, destinationGroupURIID);
        // The same Permissions instance is passed to every check in this method.
        if (!PermissionManager.check(parent.getMemberID(), parent.getUserDetails(), db, perm, new EditURICheck(guri))) {
          throw new ActionException("Access denied for destination guri", true);
        }
      } else if (uid != null) {
        Long destinationURIID = Long.parseLong(uid);
        this.thread.setDestinationURIID(destinationURIID);
        // check if can access uri?
        URI uri = DatabaseQuery.getURIById(db, destinationURIID);
        if (!PermissionManager.check(parent.getMemberID(), parent.getUserDetails(), db, perm, new EditURICheck(uri))) {
          throw new ActionException("Access denied for destination uri", true);
        }
      } else {
        // With neither parameter present the request is refused before any document is added.
        throw new ActionException("Destination not set", true);
      }
    } catch (QueryFailedException e) {
      throw new ActionException(
          "Failed to load destination guri " + guid + " or uri " + uid + ": " + e.getMessage());
    }
    // If the user has provided a set of group that it wishes to consider, check permissions
    // for these groups.
    String commentGrps = parent.getParameter("comment-groups");
    if (commentGrps != null && !"".equals(commentGrps)) {
      // A value such as "a,b" becomes the list ["a", "b"]; an empty string skips this block.
      List<String> commentGroups = Arrays.asList(commentGrps.split(","));
      this.thread.setCommentGroups(commentGroups);
      // Naming comment groups requires edit permission on the current group, not on each named
      // group.
      if (!PermissionManager.check(parent.getMemberID(), parent.getUserDetails(), db, perm, new EditGroupCheck(group))) {
        throw new ActionException("Access denied for current group edit all comments");
      }
    }

    return this.thread;
  }

  @Override
  public void addObject(URI uri, Database db) throws ActionException {
    if (URIs.isExternal(uri)) throw new ActionException("URLs can not be moved.", true);
    // The second argument is null, where URIArchive passes a new name for each document.
    this.thread.addURIToMove(uri.getId(), null);
  }

}
