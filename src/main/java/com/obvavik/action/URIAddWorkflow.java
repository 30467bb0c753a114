package com.obvavik.action;

import com.obvavik.base.FoundationException;
import com.obvavik.base.permission.AddWorkflowCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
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
import com.obvavik.db.model.XLink;
import com.obvavik.publish.Publisher;
import com.obvavik.thread.CreateWorkflowThread;
import com.obvavik.uri.URIUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of an action to add workflow for a batch of URIs.
 */
public final class URIAddWorkflow implements Action<URI> {

  /**
   * Log for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(URIAddWorkflow.class);

  /**
   * Used to filter by threshold
   */
  private static final int MAX_WORKFLOW_NOTIFICATION_PSML = 20;

  /**
   * To compare by id
   */
  private static final Comparator<XLink> XLINK_ID_COMPARATOR = Comparator.comparing(XLink::getId);

  /**
   * The thread implementation.
   */
  private CreateWorkflowThread thread = null;

  /**
   * For document filtering (ignore document if does not match) using list of allowed statuses,
   * also allowed to include 'none'.
   */
  private List<String> statuses = null;

  /**
   * The group for the currently selected workspace, need when executing the action.
   */
  private Group group = null;

  /**
   * the status, this value is in pidoxml values.
   */
  private String status = null;

  @Override
  public PermissionCheck permissionCheck(URI object) {
    // NOTE: if statuses not specified in the request, then default is null in this case
    if (this.statuses != null) {
      // Work on a copy so removing "none" never alters the filter list used later by matchesURI.
      List<String> permstatuses = new ArrayList<>(this.statuses);
      // "none" means a document without a status, which is not a status the permission check can
      // test.
      permstatuses.remove("none");
      if (!permstatuses.isEmpty()) {
        // Only the real statuses from the filter are passed on; a filter holding only "none" falls
        // through to the plain check.
        return new AddWorkflowCheck(this.group, object, permstatuses);
      }
    }
    return new AddWorkflowCheck(this.group, object);
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  @Override
  public Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) {
    // Not used for process
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addObject(URI obj, Database db) throws ActionException {
    // A document failing the status filter aborts the action with an error rather than being
    // skipped silently.
    try {
      String error = matchesURI(db, obj);
      if (error != null) {
        throw new ActionException("Invalid document "+obj.getDecodedPath()+": "+error.toLowerCase());
      }
      // Only the id is queued; the workflow itself is created later by the thread.
      this.thread.addURI(obj.getId());
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to check URI", ex);
      throw new ActionException("Failed check URI: " + ex.getMessage(), ex);
    }
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> processor, Database db, Transaction tr)
      throws ActionException {
    String groupNameOrID = processor.getGroupName();
    try {
      // The group must be loaded here because permissionCheck and matchesURI both read it, and the
      // thread needs it too.
      this.group = GroupRule.getGroup(db, groupNameOrID);
      if (this.group == null) {
        // something messed up
        throw new ActionException("Failed to load group " + groupNameOrID);
      }
    } catch (QueryFailedException ex) {
      // something messed up
      throw new ActionException("Failed to load group " + groupNameOrID, ex);
    }
    Member author;
    try {
      author = DatabaseQuery.getMemberById(db, processor.getMemberID());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load member: " + ex.getMessage(), ex);
    }
    // get email notification details + check actually send email
    // set default to 'silent' here, if have more than cut off then ignore notification from user
    // value
    Notify notify = Notify.SILENT;
    // Above this many documents, notifications are forced to silent whatever the request asks for.
    int maxPSML = GlobalSettings.getInt("maxWorkflowNotifications", MAX_WORKFLOW_NOTIFICATION_PSML);
    if (processor.getTotalIDs() <= maxPSML) {
      notify = Notify.fromString(processor.getParameter(StandardParameters.notify.getName()));
      // An unknown value, or announce from a member who is not a contributor of the group, falls
      // back to silent.
      if (notify == Notify.UNKNOWN
          || notify == Notify.ANNOUNCE
              && !MemberRule.isContributorForGroup(processor.getUserDetails(), this.group.getName())) {
        notify = Notify.SILENT;
      }
    }
    // get workflow parameters
    this.status = processor.getParameter("status");
    // An empty status is turned into null so a client can send an empty value to mean no status.
    if (this.status != null && this.status.isEmpty()) this.status = null; // for client to send null pidoxml value
    String priority = processor.getParameter("priority");
    String content = processor.getParameter("content");
    String contenttype = processor.getParameter("contenttype");
    if (contenttype == null) contenttype = "text/plain";
    String[] labels = null;
    String labelsStr = processor.getParameter("labels");
    // need to do some validation before we pass to workflow creation
    if (!URIUtils.checkStatus(null, this.status)) {
      throw new ActionException("status parameter invalid", true);
    }
    if (!URIUtils.checkPriority(null, priority)) {
      throw new ActionException("priority parameter invalid", true);
    }
    if (!URIUtils.checkLabels(null, labelsStr)) {
      throw new ActionException("labels parameter invalid", true);
    }
    // Labels are split only after checkLabels has accepted the raw string; an empty string leaves
    // labels null.
    if (labelsStr != null && labelsStr.length() > 0) labels = Strings.split(labelsStr, ',');
    // Only these two content types are accepted; a missing one has already defaulted to
    // text/plain.
    if (!contenttype.equals("text/plain") && !contenttype.equals("application/xhtml+xml")) {
      throw new ActionException("contenttype parameter allowed values: text/plain, application/xhtml+xml");
    }
    try {
      // The content is replaced by the validated value returned for the given content type.
      content = XLinkRule.validateContent(contenttype, content);
    } catch (FoundationException ex) {
      throw new ActionException(ex.getMessage());
    }
    Long assign_to = getAssignToParameter(processor);
    Date duedate = getDueDateParameter(processor);
    // filter parameters
    String filterStatuses = processor.getParameter("uristatus");
    // The filter is split on commas with no trimming, so " none" with a space would not match
    // "none".
    if (filterStatuses != null) this.statuses = Arrays.asList(filterStatuses.split(","));
    // create the thread
    CreateWorkflowThread.Workflow workflow = new CreateWorkflowThread.Workflow(author, new Date(), this.status,
        duedate, priority, assign_to, this.group, content, contenttype, labels, notify);
    // The thread is created only here, so addObject must not be called before initThread.
    this.thread = new CreateWorkflowThread(processor.getMemberUsername(), this.group, null, workflow);
    return this.thread;
  }

  /**
   * Whether we check to see whether the URI has status or not. In addition it also checks
   * that if the uri does have a status, then check to see if the status is allowed.
   *
   * @param uri the uri to check statuses allowed
   *
   * @return null if no issue or exists else error string to user
   */
  private String matchesURI(Database db, URI uri) throws QueryFailedException {
    // With no filter, or a filter list that is empty, every document is accepted.
    if (this.statuses == null || this.statuses.isEmpty()
        || uri == null || db == null) return null; // ignore
    boolean includeNoStatus = this.statuses.contains("none");
    // A requested status of "none" means the new workflow must only go on documents with no status
    // yet.
    boolean includeOnlyNoStatus = "none".equals(this.status);
    // easier loading all workflows and check last all using the comparator
    List<XLink> allWorkflows = URIRule.getWorkflowsForURI(db, uri, null);
    if (allWorkflows.isEmpty()) {
      // no workflow, only add to workflow if filtering on none
      return includeNoStatus ? null : "Document does not have a status";
    }
    // check last one if valid to add new workflow using filter
    allWorkflows.sort(XLINK_ID_COMPARATOR);
    XLink lastone = allWorkflows.get(allWorkflows.size() - 1);
    if (!this.statuses.contains(lastone.getStatus())) {
      // With "none" requested, any existing status is reported as a conflict rather than as a
      // wrong status.
      return includeOnlyNoStatus ?
          "Document has a status": // adding status on top of current status
          "Document has wrong status or you are not allowed to change it: " + lastone.getStatus();
    }
    return null;
  }

  /**
   * @param processor the action processor
   * @return the 'assignto' parameter
   * @throws ActionException Wrongly formated request.
   */
  private static Long getAssignToParameter(ActionProcessor<URI> processor) throws ActionException {
    String assignToStr = processor.getParameter("assignedto");
    Long assignTo = null;
    // An empty value gives 0 and a missing value gives null, so the thread can tell the two apart.
    if ("".equals(assignToStr))
      assignTo = 0L;
    else if (assignToStr != null)
      try {
        assignTo = Long.parseLong(assignToStr);
      } catch (NumberFormatException ex) {
        throw new ActionException("Invalid format for 'assignTo', " + "parameter MUST be an integer.", true);
      }
    return assignTo;
  }

  /**
   * @param processor the action processor
   * @return the 'due' parameter
   * @throws ActionException Wrongly formated request.
   */
  private static Date getDueDateParameter(ActionProcessor<URI> processor) throws ActionException {
    String duedateStr = processor.getParameter("due");
    Date duedate = null;
    // An empty value gives the epoch date and a missing value gives null, so the thread can tell
    // the two apart.
    if ("".equals(duedateStr))
      duedate = new Date(0);
    else if (duedateStr != null)
      try {
        duedate = XLinkRule.parseDueDate(duedateStr);
      } catch (ParseException ex) {
        throw new ActionException("Invalid format for due date, format MUST be "
            + "yyyy-mm-ddThh:mm:ss[+-]hh:mm.", true);
      }
    return duedate;
  }
}
