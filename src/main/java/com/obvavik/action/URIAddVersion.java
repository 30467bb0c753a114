/*
 * A process-type action that adds a version to many URIs through one CreateVersionThread.
 * initThread must run first. It loads the group and the author, validates the "labels" and "title"
 * parameters, picks a notification mode and creates the thread. permissionCheck and addObject then
 * rely on the group and the thread that initThread stored. ActionProcessor.execute keeps that
 * order, because it initialises before checking and adding any object.
 */
package com.obvavik.action;

import com.obvavik.base.permission.AddVersionCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.publish.Publisher;
import com.obvavik.uri.URIUtils;
import com.obvavik.version.CreateVersionThread;

import java.util.Date;

/**
 * Action required by a URI generator to add version for several URI's.
 *
 */
public final class URIAddVersion implements Action<URI> {

  /**
   * The maximum number of URI for which the notification can be sent.
   */
  private static final int MAX_VERSION_NOTIFICATION_PSML = 20;

  /**
   * Both stay null until initThread runs. Calling addObject or permissionCheck earlier would use
   * nulls.
   */
  private CreateVersionThread thread = null;
  private Group group = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    return new AddVersionCheck(this.group, uri);
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr) throws ActionException {
    try {
      this.group = GroupRule.getGroup(db, parent.getGroupName());
      if (this.group == null) {
        throw new ActionException("Failed to load group "+parent.getGroupName());
      }
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load group "+parent.getGroupName(), ex);
    }
    Member author;
    try {
      author = DatabaseQuery.getMemberById(db, parent.getMemberID());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load member: "+ex.getMessage(), ex);
    }
    Notify notify = Notify.SILENT;
    // Notifications are only allowed for small batches, default 20. With 25 URIs the mode stays
    // SILENT whatever the notify parameter says. A notify value that parses as UNKNOWN also falls
    // back to SILENT.
    int maxPSML = GlobalSettings.getInt("maxVersionNotifications", MAX_VERSION_NOTIFICATION_PSML);
    if (parent.getTotalIDs() <= maxPSML) {
      String notifyParam = parent.getParameter(StandardParameters.notify.getName());
      notify = Notify.fromString(notifyParam);
      if (notify == Notify.UNKNOWN) notify = Notify.SILENT;
    }
    String content = parent.getParameter("content");
    String[] labels = null;
    String labelsStr = parent.getParameter("labels");
    // Invalid labels are a client error, so they produce BAD_REQUEST rather than a server error.
    if (!URIUtils.checkLabels(null, labelsStr)) {
      throw new ActionException("labels parameter invalid", true);
    }
    // Missing or empty labels leave labels null. "a,b" becomes the two labels "a" and "b".
    if (labelsStr != null && labelsStr.length() > 0) {
      labels = Strings.split(labelsStr, ',');
    }
    String title = parent.getParameter("title");
    // A missing or empty title is rejected as a client error before any thread exists.
    if (title == null || title.length() == 0) {
      throw new ActionException("title parameter is missing.", true);
    }
    final CreateVersionThread.Version version = new CreateVersionThread.Version(title,
        author, new Date(), false,
        this.group, content, labels, notify, null);
    this.thread = new CreateVersionThread(parent.getMemberUsername(), this.group,
        null, version);
    return this.thread;
  }

  @Override
  public Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) {
    // Never called for this action, because isProcess returns true.
    return null;
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  @Override
  public void addObject(URI uri, Database db) {
    // Queues only the URI's ID on the shared thread. The thread does not start until execute has
    // checked every object.
    this.thread.addURI(uri.getId());
  }

}
