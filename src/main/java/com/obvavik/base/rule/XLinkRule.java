package com.obvavik.base.rule;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.util.HTMLSanitizer;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.XLinks;

/**
 * Rules of xlinks: comments, tasks and workflows in threads, their groups, archiving and deletion.
 *
 * <p>A thread starts with an xlink on a locator (a link without a role); its replies are in the
 * replies of that root, the root among them, and the root keeps the last accepted reply as its
 * thread end.
 */
public final class XLinkRule {

  /** The content role of workflows. */
  private static final String WORKFLOW = "Workflow";

  private XLinkRule() {
  }

  /**
   * @param due A due date: "yyyy-mm-dd", or a date and time with or without an offset
   *            ("yyyy-mm-ddThh:mm:ss+hh:mm")
   * @return The date
   * @throws ParseException If it is in none of these forms
   */
  public static Date parseDueDate(String due) throws ParseException {
    return ISO8601.parseAuto(due);
  }

  /**
   * @param contentType The type of the content: "text/plain" or "application/xhtml+xml"
   * @param content     The content, may be <code>null</code>
   * @return The content to store, trimmed; XHTML keeps only its text and simple formatting
   *         (see {@link HTMLSanitizer#sanitizeForComments(String)})
   * @throws FoundationException If the type is neither, or XHTML content is not well-formed
   */
  public static String validateContent(String contentType, String content) throws FoundationException {
    // A null content is returned before the type is checked, so it passes with any content type.
    if (content == null) return null;
    String c = content.trim();
    if ("application/xhtml+xml".equals(contentType)) {
      // The fragment is checked inside one wrapping element so that plain text or several
      // top-level elements, like "a <b>b</b>", count as well-formed; the sanitizer gets the
      // unwrapped text.
      if (!XMLHelpers.isWellFormed("<div>" + c + "</div>")) throw new FoundationException("The content is not well-formed XHTML");
      return HTMLSanitizer.sanitizeForComments(c);
    } else if (!"text/plain".equals(contentType)) {
      throw new FoundationException("Unsupported content type: " + contentType);
    }
    return c;
  }

  // Groups -------------------------------------------------------------------------------------

  /**
   * @param xl An xlink
   * @return Its groups, or those of the root of its thread if it has none
   */
  public static Collection<Group> getGroups(XLink xl) {
    // This is a copy, so adding the root's groups never changes the xlink's own collection.
    Collection<Group> groups = new ArrayList<>(xl.getGroupsCol());
    if (groups.isEmpty()) {
      XLink root = XLinks.getThreadRoot(xl);
      if (root != xl) groups.addAll(root.getGroupsCol());
    }
    return groups;
  }

  /**
   * @param groups Groups, may be <code>null</code>
   * @return The main one: the oldest (lowest id) group not archived, otherwise the oldest;
   *         <code>null</code> if there is none
   */
  public static Group getMainGroup(Collection<Group> groups) {
    if (groups == null) return null;
    // Groups without flag 'd' come first because false sorts before true; ties go to the lowest
    // id. For groups 5 with the flag and 9 without, 9 is chosen.
    Comparator<Group> order = Comparator.comparing((Group g) -> g.hasFlag('d')).thenComparing(Group::getId);
    // Null entries are skipped; an empty or all-null collection gives null.
    return groups.stream().filter(Objects::nonNull).min(order).orElse(null);
  }

  /**
   * @param xl An xlink
   * @return The main group of its groups
   */
  public static Group getMainGroup(XLink xl) {
    return getMainGroup(getGroups(xl));
  }

  /**
   * @param db     The database
   * @param xl     An xlink
   * @param groups The groups to add it to, may be <code>null</code>
   */
  public static void addGroups(Database db, XLink xl, Collection<Group> groups) {
    if (groups != null) groups.forEach(xl::addGroups);
  }

  // Threads ------------------------------------------------------------------------------------

  /**
   * Puts a stored xlink in a thread: as the root of a new thread on a fragment of a URI, or as a
   * reply in the thread of another xlink.
   *
   * @param db        The database
   * @param xl        The xlink
   * @param uri       The URI
   * @param fragment  The fragment of a new thread, <code>null</code> for "default"
   * @param replyToId The id of the xlink replied to, <code>null</code> for a new thread
   * @throws DatabaseException If the xlink replied to is unknown or the link cannot be stored
   */
  public static void addXLink(Database db, XLink xl, URI uri, String fragment, Long replyToId) throws DatabaseException {
    if (replyToId == null) {
      LocatorRule.addXLinkToLocator(db, xl, uri, fragment == null ? "default" : fragment, null, null, null);
      return;
    }
    XLink replyTo = DatabaseQuery.getXLinkById(db, replyToId);
    if (replyTo == null) throw new DatabaseException("No xlink " + replyToId + " to reply to");
    // Replies are always attached to the thread root, not to the xlink replied to, so a thread is
    // one flat level deep.
    XLinks.getThreadRoot(replyTo).addReplies(xl);
  }

  /**
   * @param xl An xlink
   * @return Whether it is a task or in the thread of a task
   */
  public static boolean isTask(XLink xl) {
    return XLinks.isWorkflow(xl) || XLinks.isWorkflow(XLinks.getThreadRoot(xl));
  }

  /**
   * Archives an xlink; the end of its thread is updated if it was that end.
   *
   * @param xl The xlink
   */
  public static void archiveXLink(XLink xl) {
    xl.setArchived(Boolean.TRUE);
    XLink root = XLinks.getThreadRoot(xl);
    // Only a reply that was the thread end triggers a recount; archiving the root leaves the end
    // as it is.
    if (root != xl && root.getThreadEnd() == xl) updateThreadEnd(root);
  }

  /**
   * @param xl The xlink to unarchive
   */
  public static void unarchiveXLink(XLink xl) {
    xl.setArchived(Boolean.FALSE);
  }

  /**
   * Sets the end of a thread to its last reply accepted and not archived, the root if none.
   *
   * @param root The root of the thread
   */
  public static void updateThreadEnd(XLink root) {
    XLink end = root;
    for (XLink x : root.getRepliesCol()) {
      // The root is among its own replies, so it is skipped here and stays the end when no reply
      // qualifies.
      if (x != root && x.getAccepted() && !x.isArchived() && later(x, end)) end = x;
    }
    root.setThreadEnd(end);
  }

  private static boolean later(XLink a, XLink b) {
    // A missing date counts as the epoch, so an undated reply never beats a dated one.
    Date da = a.getDate() == null ? new Date(0) : a.getDate();
    Date db = b.getDate() == null ? new Date(0) : b.getDate();
    // On equal dates the higher id wins: at the same time, id 12 is later than id 7. An xlink
    // without an id never wins a tie.
    return da.after(db) || (da.equals(db) && a.getId() != null && b.getId() != null && a.getId() > b.getId());
  }

  // Deletion -----------------------------------------------------------------------------------

  /**
   * Deletes an xlink (not its replies): its links to locators, its place in its thread and its contents.
   *
   * @param db The database
   * @param xl The xlink
   * @throws DatabaseException If it cannot be deleted
   */
  public static void deleteXLink(Database db, XLink xl) throws DatabaseException {
    XLink root = XLinks.getThreadRoot(xl);
    deleteOne(db, xl, root == xl ? null : root);
    // The xlink has already left the replies of the root, so the recount cannot pick it again.
    if (root != xl && root.getThreadEnd() == xl) updateThreadEnd(root);
  }

  /**
   * Deletes a comment: a thread with all its replies if it is the root of one, otherwise the reply,
   * the end of its thread then updated.
   *
   * @param db  The database
   * @param tr  The transaction it is deleted in, committed by the caller
   * @param xl  The xlink
   * @param loc The locator of its thread as read before the deletion, may be <code>null</code>:
   *            its links to the deleted xlinks are removed
   * @throws DatabaseException If it cannot be deleted
   */
  public static void deleteXLink(Database db, Transaction tr, XLink xl, Locator loc)
      throws DatabaseException {
    XLink root = XLinks.getThreadRoot(xl);
    if (root != xl) {
      deleteXLink(db, xl);
      return;
    }
    // The replies are copied because removeReplies changes the collection during the loop.
    for (XLink reply : new ArrayList<>(xl.getRepliesCol())) {
      if (reply == xl) continue;
      xl.removeReplies(reply);
      // The root is null because the reply was already detached from the root above.
      deleteOne(db, reply, null);
    }
    deleteOne(db, xl, null);
  }

  /** Unlinks an xlink from its locators and its thread root (if any), then deletes it. */
  private static void deleteOne(Database db, XLink xl, XLink root) throws DatabaseException {
    if (root != null) root.removeReplies(xl);
    // The copy is needed because removeLocatorsForXLink changes the collection being iterated.
    for (LocatorForXLink lfx : new ArrayList<>(xl.getLocatorsForXLinkCol())) {
      xl.removeLocatorsForXLink(lfx);
      if (lfx.getLocator() != null) lfx.getLocator().removeXLinksForLocator(lfx);
      lfx.delete(db);
    }
    // A root holds itself among its replies and as its thread end; both references are cleared
    // before the delete.
    xl.removeReplies(xl);
    xl.setThreadEnd(null);
    xl.delete(db);
  }

  // Workflows ----------------------------------------------------------------------------------

  /**
   * Adds a workflow step to a document: a new workflow thread on its "default" fragment, or a
   * reply in its current workflow thread. In a reply, what is not given is kept from the last step.
   *
   * @param db            The database
   * @param uri           The document
   * @param author        Who adds the step
   * @param created       When, <code>null</code> for now
   * @param status        The status
   * @param priority      The priority, <code>null</code> to keep it
   * @param assignToId    The id of the member assigned to, 0 for nobody, <code>null</code> to keep it
   * @param assignTo      The member assigned to, <code>null</code> if none
   * @param due           The due date, the epoch for none, <code>null</code> to keep it
   * @param labels        The labels, may be <code>null</code>
   * @param content       The description, may be <code>null</code>
   * @param contentType   The type of the description, "text/plain" if <code>null</code>
   * @param moderatorOnly Whether only moderators can see it
   * @param group         The group of the workflow
   * @param reply         Whether to add it to the current workflow thread of the document in the
   *                      group when there is one
   * @return The stored workflow step
   * @throws DatabaseException If it cannot be stored
   */
  public static XLink createWorkflowXLink(Database db, URI uri, Member author, Date created, String status,
      String priority, Long assignToId, Member assignTo, Date due, String[] labels, String content, String contentType,
      boolean moderatorOnly, Group group, boolean reply) throws DatabaseException {
    // When reply is false, or no workflow thread is current, the step starts a new thread.
    XLink root = reply ? currentWorkflow(uri, group) : null;
    // The last step is the thread end, or the root when no end is set.
    XLink last = root == null ? null : root.getThreadEnd() != null ? root.getThreadEnd() : root;
    Date date = created == null ? new Date() : created;
    XLink xl = XLink.create(db);
    xl.setContentRole(WORKFLOW);
    xl.setContentTitle(root != null ? root.getContentTitle() : uri.getDisplayTitle());
    xl.setMember(author);
    xl.setDate(date);
    xl.setStatus(status);
    boolean sameStatus = last != null && Objects.equals(status, last.getStatus());
    // The status change date and author carry over only while the status stays the same; the first
    // step of a thread uses its own date.
    xl.setStatusChangedDate(sameStatus ? last.getStatusChangedDate() : date);
    xl.setStatusChangedBy(sameStatus ? last.getStatusChangedBy() : author);
    xl.setPriority(priority != null || last == null ? priority : last.getPriority());
    // With assignTo null and assignToId 0, nobody is assigned; with both null, the last assignee
    // is kept.
    Member assignee = assignTo != null || assignToId != null || last == null ? assignTo : last.getAssignedTo();
    xl.setAssignedTo(assignee);
    // The assigned date is kept for the same assignee and reset to the step date for a new one.
    if (assignee != null) xl.setAssignedDate(last != null && assignee.equals(last.getAssignedTo()) ? last.getAssignedDate() : date);
    // For the due date, null keeps the last value and the epoch (time 0) clears it.
    xl.setDueDate(due == null ? (last == null ? null : last.getDueDate()) : due.getTime() == 0L ? null : due);
    // Labels are not carried over from the last step.
    xl.setLabels(labels == null ? null : Labels.labelsToCommaSeparated(labels));
    xl.setModeratorOnly(moderatorOnly);
    xl.setAccepted(Boolean.TRUE);
    if (content != null) {
      Content c = Content.create(db);
      c.setType(contentType == null ? "text/plain" : contentType);
      c.setData(content);
      xl.addContents(c);
    }
    if (group != null) xl.addGroups(group);
    // The instance returned by insert is used from here on.
    xl = xl.insert(db);
    if (root == null) {
      LocatorRule.addXLinkToLocator(db, xl, uri, "default", null, null, null);
      xl.setThreadEnd(xl);
    } else {
      root.addReplies(xl);
      // The new step becomes the end whatever its date.
      root.setThreadEnd(xl);
    }
    return xl;
  }

  /**
   * Emails the members of the groups of a new workflow step as asked: nobody for
   * {@link Notify#SILENT}, {@link Notify#UNKNOWN} or <code>null</code>.
   *
   * @param db         The database
   * @param tr         The transaction the workflow was made in
   * @param uri        The document of the workflow
   * @param xl         The workflow step, may be <code>null</code> (nothing is sent)
   * @param notify     Who to notify
   * @param recipients The addresses by "to" and "cc" who already know, may be <code>null</code>
   * @throws EmailException    If an email cannot be sent
   * @throws DatabaseException If the members cannot be loaded
   */
  public static void sendWorkflowNotification(Database db, Transaction tr, URI uri, XLink xl, Notify notify,
      Map<String, Map<String, String>> recipients) throws EmailException, DatabaseException {
    Emails.sendNewComment(db, xl, recipients, null, notify, false, false, false);
  }

  /** The last workflow thread not archived of a document in a group (any group if none). */
  private static XLink currentWorkflow(URI uri, Group group) {
    XLink current = null;
    for (XLink root : URIRule.threadRoots(uri)) {
      // The workflow root with the highest id wins; a null group matches roots in any group.
      if (XLinks.isWorkflow(root) && !root.isArchived() && (group == null || root.getGroupsCol().contains(group))
          && (current == null || root.getId() > current.getId())) current = root;
    }
    return current;
  }

}
