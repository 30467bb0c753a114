package com.obvavik.comment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.uri.URIUtils;

/**
 * Helpers for the comment services.
 */
public final class Comments {

  private Comments() {
  }

  /**
   * Checks labels given for comments, by the rule of labels ({@link URIUtils#checkLabels}).
   *
   * @param res    The response for the error, may be <code>null</code>
   * @param labels Labels separated by commas, may be <code>null</code> for none
   * @return Whether they are all valid
   */
  public static boolean checkLabels(GeneratorResponse res, String labels) {
    return URIUtils.checkLabels(res, labels);
  }

  /**
   * The groups for which the group fields of comments are returned, as the parameter
   * "returngroups" asks: none ("none", by default), or the groups the member (or a visitor) belongs
   * to, with the group of the request for an administrator, "admin" only for "all".
   *
   * @param req The request
   * @return The groups, <code>null</code> for none
   * @throws DatabaseException If the groups cannot be loaded
   */
  public static Collection<Group> getReturnGroups(GeneratorRequest req) throws DatabaseException {
    // Group fields are only returned when the request asks for them.
    String returngroups = req.getParameter(StandardParameters.returngroups, "none");
    if ("none".equals(returngroups)) return null;
    Database db = req.getDatabase();
    // A visitor with no member gets the default user details.
    UserDetails details = req.getMember() != null ? new UserDetailsManager().get(db, req.getMember().getId(), false)
        : SecurityUtils.getDefaultUserDetails();
    // The flag keys are used as group names. They are copied, so the removal below leaves the user
    // details untouched.
    Set<String> names = new HashSet<>(details.flags().keySet());
    // An administrator also gets the request's group without being a member of it.
    if (req.getGroup() != null && details.isAdministrator()) names.add(req.getGroup().getName());
    // The admin group is kept only for "all"; any other value except "none" works like member
    // groups.
    if (!"all".equals(returngroups)) names.remove(UserDetails.ADMIN_GROUP);
    List<Group> groups = new ArrayList<>();
    for (String name : names) {
      // A name with no matching group is skipped. The order of the result is not defined.
      Group group = DatabaseQuery.getGroupByName(db, name);
      if (group != null) groups.add(group);
    }
    return groups;
  }

  /**
   * Records as modified, in a batch of changes, the comments, tasks and workflows on a URI and their
   * replies, so that they are indexed again (after the URI changed).
   *
   * @param db      The database
   * @param uri     The URI
   * @param manager The manager of changes
   * @param batch   The batch the changes belong to
   * @throws DatabaseException If the comments cannot be loaded
   */
  public static void indexCommentsTasksWorkflows(Database db, URI uri, ChangesManager manager, ChangesBatch batch)
      throws DatabaseException {
    // This holds the ids already recorded, so an xlink found through several locators, or as both
    // a thread and a reply, is modified once.
    Set<Long> done = new HashSet<>();
    for (LocatorForXLink lfx : DatabaseQuery.getLocatorForXLinksByURIDiscussion(db, uri)) {
      XLink xl = lfx.getXLink();
      if (!done.add(xl.getId())) continue;
      // Replies have the groups of their thread
      Collection<Group> groups = XLinkRule.getGroups(xl);
      manager.modifyComment(db, batch, xl, groups);
      for (XLink reply : xl.getRepliesCol()) {
        // A reply takes its thread's groups, not groups of its own.
        if (done.add(reply.getId())) manager.modifyComment(db, batch, reply, groups);
      }
    }
  }

}
