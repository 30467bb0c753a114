package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditXLinkCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewXLinkCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Action meant to GET a specific discussion.<br/>
 * It writes in XML the discussion thread containing the comment.
 *
 * <h2>Parameters</h2>
 * <p>This service accepts the following parameters:</p>
 * <ul>
 *   <li><code>id</code> -- the id of the discussion.
 *   <li><code>returngroups</code> -- (optional) for which groups should the visible fields be returned (none, all, specified). Default none.
 *   <li><code>discussionsize</code> -- (optional) the max number of comment to return in the discussion. Default 1000.
 *   <li><code>comments</code> -- (optional) the comments to return (last, first, all, archive). Default all.
 *   <li><code>draft</code> -- (optional) accepts "true" to add the draft comment of the current member in the XML.
 *   <li><code>moderation</code> -- (optional) accepts "true" to load the discussion for moderation.
 *   <li><code>task</code> -- (optional) accepts "true" to return a <code>task</code> element.
 * </ul>
 *
 * <h2>Returns</h2>
 * <p>XML nested elements, with the full description of each comment.<br/>
 * The discussion is found within the <code>discussion</code> or <code>task</code> element depending on the <code>task</code> parameter.</p>
 */
@Output(types = { OutputType.XML, OutputType.JSON })
@Requires(parameters={"id"})
public final class GetDiscussion implements Generator, SingleCheck {

  private static final long DEFAULT_DISCUSSION_SIZE = 1000;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only the exact string "true" turns moderation on. Any other value means false.
    boolean moderation = "true".equals(req.getParameter(StandardParameters.moderation, "false"));
    PermissionCheck check = new NoCheck();
    XLink xl = DatabaseQuery.getXLinkById(req.getDatabase(), req.getParameter(StandardParameters.id, -1L));
    if (xl != null) {
      // Permissions are checked on the root of the thread, so a reply id is authorised in the same
      // way as its discussion.
      xl = XLinks.getThreadRoot(xl);
      check = new ViewXLinkCheck(xl);
      if (moderation) {
        EditXLinkCheck edit = new EditXLinkCheck(URIRule.getURIByXLink(xl), xl);
        // Moderation needs edit rights that also allow changing created data, which is more than
        // view access.
        edit.setChangeCreated(true);
        check = edit;
      }
    }
    if (req.getMember() != null) {
      return new ViewMemberCheck(req.getMember(), check);
    }
    return check;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String returngroups = req.getParameter(StandardParameters.returngroups, "none");
    int discussion_size = (int) req.getParameter(StandardParameters.discussionsize, DEFAULT_DISCUSSION_SIZE);
    boolean moderation = "true".equals(req.getParameter(StandardParameters.moderation, "false"));
    // The user details is required for formatting
    Database db = req.getDatabase();
    UserDetails userdetails;
    if (req.getMember() != null) {
      userdetails = new UserDetailsManager().get(db, req.getMember().getId(), false);
    } else {
      userdetails = SecurityUtils.getDefaultUserDetails();
    }
    // Starts from the groups in the user's flags. Administrators also get the current group, even
    // without a flag for it.
    Collection<String> grps = new ArrayList<>(userdetails.flags().keySet());
    Group cur_group = req.getGroup();
    if (cur_group != null && !grps.contains(cur_group.getName()) && MemberRule.isAdministrator(userdetails.flags())) {
      grps.add(cur_group.getName());
    }
    // The "admin" group is kept only when returngroups is "all".
    if (!"all".equals(returngroups)) {
      grps.remove("admin");
    }
    Collection<Group> grpc = GroupRule.getGroupsByNames(db, grps);
    // Retrieve the discussion for display
    XLink xl = DatabaseQuery.getXLinkById(req.getDatabase(), req.getParameter(StandardParameters.id, -1L));
    // An xlink that is not a comment is treated as not found, just like an unknown id.
    if (xl != null && !XLinks.isComment(xl)) {
      xl = null;
    }
    if (xl != null) {
      // Always loads from the root of the thread, so any reply id returns the whole discussion.
      Discussion disc = new Discussion(XLinks.getThreadRoot(xl), Groups.getGroupNames(grpc));
      disc.setForModeration(moderation);
      String comments = req.getParameter(StandardParameters.comments, "all");
      boolean draft = req.getParameter(StandardParameters.draft, false);
      // An unrecognised comments value loads no comments, but the URI and the discussion element
      // are still written.
      if ("all".equals(comments)) {
        disc.loadAllComments(req.getDatabase(), discussion_size);
      } else if ("first".equals(comments)) {
        disc.loadFirstComment(req.getDatabase());
      } else if ("last".equals(comments)) {
        disc.loadLastComment(req.getDatabase(), true);
      } else if ("archive".equals(comments)) {
        disc.loadArchiveComments(req.getDatabase(), discussion_size);
      }
      disc.loadUri(req.getDatabase(), null);
      if (draft) {
        // req.getMember() is null for anonymous callers, and it is passed as is when a draft is
        // requested.
        disc.loadDraftComment(db, req.getMember());
      }
      UniversalPrinter out = res.getUniversalWriter();
      String element = req.getParameter(StandardParameters.task, false) ? "task" : "discussion";
      Collection<Group> groups = !"none".equals(returngroups) ? grpc : null;
      out.writeDiscussion(disc, element, db, groups, true, true, moderation, userdetails);
      out.flush();
    } else {
      // The error code and message follow the task flag, to match the element that would have been
      // written.
      if (req.getParameter(StandardParameters.task, false)) {
        res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.TASK_NOT_FOUND, "No task or reply found with ID " + req.getParameter(StandardParameters.id, -1L));
      } else {
        res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.DISCUSSION_NOT_FOUND, "No discussion or reply found with ID " + req.getParameter(StandardParameters.id, -1L));
      }
    }
  }

}
