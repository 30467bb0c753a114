/*
 * Configures a Publisher for a batch publish of URIs instead of starting a process thread.
 * initPublisher resolves the group and the requesting member, then copies session, user and
 * request parameters into a new Publisher. addObject then adds each collected URI's ID to that
 * publisher, so initPublisher must run before any addObject call.
 */
package com.obvavik.action;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.AntiCSRFToken;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.publish.Publisher;

import java.util.Map;

/**
 * The publishing action.
 *
 * <p>Does not create any threads.
 *
 */
public final class URIPublish implements Action<URI> {

  /**
   * Stays null until initPublisher runs; addObject dereferences it, so objects can only be added
   * after the publisher is built.
   */
  private Publisher publisher = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // Publishing each URI only requires permission to view it.
    return new ViewURICheck(uri);
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr) {
    // No thread is created; the work is handed to the Publisher returned by initPublisher.
    return null;
  }

  @Override
  public boolean isProcess() {
    return false;
  }

  @Override
  public Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr)
      throws ActionException {
    Group group;
    try {
      // A query failure and an unknown group are reported separately: the first wraps the database
      // message, the second reports the name as invalid.
      group = GroupRule.getGroup(db, parent.getGroupName());
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group " + parent.getGroupName() + ": "+e.getMessage());
    }
    if (group == null)
      throw new ActionException("Invalid group " + parent.getGroupName());

    Member author;
    try {
      author = DatabaseQuery.getMemberById(db, parent.getMemberID());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load member: " + ex.getMessage(), ex);
    }

    // A new Publisher is created on each call and replaces any earlier one held by this action.
    this.publisher = new Publisher(Publisher.PublisherAction.PUBLISH);

    // sessionid is passed in the parameters
    String sessionid = parent.getParameter("sessionid");
    this.publisher.setJsessionid(sessionid);
    this.publisher.setSourceType("batch");
    this.publisher.setGroup(group);
    this.publisher.setUsername(author.getUsername());
    this.publisher.setUserID(author.getId().toString());
    this.publisher.setUserFirstname(author.getFirstName());
    this.publisher.setUserSurname(author.getSurname());
    this.publisher.setUserToken(parent.getUserToken());
    // The anti-CSRF token is derived from the same session ID that was just set on the publisher.
    this.publisher.setAntiCSRFToken(AntiCSRFToken.generateToken(sessionid));

    this.publisher.setConfigProjectName(parent.getParameter("project"));
    this.publisher.setActionType(parent.getParameter("type"));
    this.publisher.setTarget(parent.getParameter("target"));
    // Records the time at which the publish was configured, in milliseconds since the epoch.
    this.publisher.setParameter("ps-started", String.valueOf(System.currentTimeMillis()));

    String logLevel = parent.getParameter("log-level");
    if (logLevel != null)
      this.publisher.setParameter("log-level", logLevel);

    String downloadWorking = parent.getParameter("download-working");
    if (downloadWorking != null)
      this.publisher.setParameter("download-working", downloadWorking);

    // Each entry returned for the "param." prefix is forwarded with its key prefixed by
    // "ps-param-", so an entry with key "foo" becomes "ps-param-foo".
    for (Map.Entry<String, String> param : parent.getParametersPrefix("param.").entrySet()) {
      this.publisher.setParameter("ps-param-"+param.getKey(), param.getValue());
    }

    Map<String, String> searchParameters = parent.getParametersPrefix("search.");
    // Each search value is passed through even when absent, in which case Map.get supplies null.
    this.publisher.setParameter("ps-searchFilters", searchParameters.get("filters"));
    this.publisher.setParameter("ps-searchQuestion", searchParameters.get("question"));
    this.publisher.setParameter("ps-searchQuestionFields", searchParameters.get("questionfields"));
    this.publisher.setParameter("ps-searchRanges", searchParameters.get("ranges"));

    return this.publisher;
  }

  @Override
  public void addObject(URI u, Database db) {
    // Only the URI ID is handed to the publisher, not the URI object.
    this.publisher.addUriId(u.getId());
  }

}
