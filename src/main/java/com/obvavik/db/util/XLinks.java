package com.obvavik.db.util;

import java.util.List;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import com.obvavik.db.model.XLink;

/**
 * XLinks: comments, tasks, edits, xrefs.
 *
 * <p>A thread is a root xlink and its replies; the root is among its own replies.
 */
public final class XLinks {

  /** The content roles of comments, tasks and attachments. */
  private static final List<String> COMMENT_ROLES = List.of("Comment", "File Attachment", "Workflow");

  private XLinks() {
  }

  /**
   * @param xlink an xlink, may be <code>null</code>
   * @return whether it is a comment, a task or an attachment
   */
  public static boolean isComment(XLink xlink) {
    return xlink != null && COMMENT_ROLES.contains(xlink.getContentRole());
  }

  /**
   * @param xlink an xlink
   * @return whether it is a task (content role "Workflow")
   */
  public static boolean isWorkflow(XLink xlink) {
    return xlink != null && "Workflow".equals(xlink.getContentRole());
  }

  /**
   * @param xlink an xlink
   * @return whether it is archived
   */
  public static boolean isArchived(XLink xlink) {
    return xlink.isArchived();
  }

  /**
   * @param xlink an xlink
   * @return the root of its thread: the other xlink it is a reply to, or itself
   */
  public static XLink getThreadRoot(XLink xlink) {
    PersistenceManager pm = JDOHelper.getPersistenceManager(xlink);
    // An xlink with no persistence manager is treated as its own root.
    if (pm == null) return xlink;
    // The root lists itself among its replies, so "this != :x" excludes the xlink itself from the
    // candidates.
    Query<XLink> q = pm.newQuery(XLink.class, "replies.contains(:x) && this != :x");
    // If several xlinks list it as a reply, the one with the lowest id is the root; only one row
    // is fetched.
    q.setOrdering("id ascending");
    q.setRange(0, 1);
    List<XLink> roots = q.setParameters(xlink, xlink).executeList();
    // No other xlink lists it as a reply, so it is a root itself.
    return roots.isEmpty() ? xlink : roots.get(0);
  }
}
