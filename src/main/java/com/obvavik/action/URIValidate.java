/*
 * Validates a set of URIs against a Schematron schema using a ValidateThread. initThread requires
 * the "schema" parameter, resolves the group and creates the thread. addObject then queues each
 * URI's ID on that thread for validation.
 */
package com.obvavik.action;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.publish.Publisher;
import com.obvavik.uri.ValidateThread;

/**
 * The validation action.
 */
public final class URIValidate implements Action<URI> {

  /**
   * Null until initThread runs; addObject requires it.
   */
  private ValidateThread thread = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // Validating a URI only requires permission to view it.
    return new ViewURICheck(uri);
  }

  @Override
  public Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) {
    return null;
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr) throws ActionException {

    String schematron = parent.getParameter("schema");
    if (schematron == null)
      throw new ActionException("schema parameter missing", true);

    // Load the group first
    Group group;
    try {
      group = GroupRule.getGroup(db, parent.getGroupName());
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group " + parent.getGroupName() + ": "+e.getMessage());
    }
    if (group == null)
      throw new ActionException("Invalid group " + parent.getGroupName());

    // The schema parameter is passed as given; it is only checked for presence above.
    this.thread = ValidateThread.newInstance(parent.getMemberUsername(), group, schematron);
    // Only the exact string "true" enables failures-only output; values such as "TRUE" or "yes"
    // leave it off.
    this.thread.setFailuresOnly("true".equals(parent.getParameter("failures")));

    return this.thread;
  }

  @Override
  public void addObject(URI uri, Database db) {
    // Only the ID is queued; the URI is loaded by the thread.
    this.thread.addURIToValidate(uri.getId());
  }

}
