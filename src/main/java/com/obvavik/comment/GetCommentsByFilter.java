package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action meant to GET the comments matching a filter.
 *
 * <h2>Parameters</h2>
 * <p>This service accepts the following parameters:</p>
 * <ul>
 *   <li><code>groups</code> -- (optional) group names separated by a comma. Default the context group.
 *   <li><code>context</code> -- (optional) the way the <code>paths</code> parameter is handled (all, group, uri). Default all.
 *   <li><code>paths</code> -- (optional) only the comments relating to these paths will be returned. Cannot be used if 'context' is 'group'
 *   <li><code>title</code> -- (optional) only the comments starting with this title will be returned.
 *   <li><code>type</code> -- (optional) only the comments of this type will be returned. Default all
 *   <li><code>types</code> -- (optional) types separated by a comma, only the comments of these types will be returned. Default all
 *   <li><code>author</code> -- (optional) only the comments added by this specific user will be returned.
 *   <li><code>createdafter</code> -- (optional) only the comments created after this ISO 8601 date will be returned.
 *   <li><code>createdbefore</code> -- (optional) only the comments created before this ISO 8601 date will be returned.
 *   <li><code>archived</code> -- (optional) only the comments that have been archived (true, false). Default false.
 *   <li><code>moderated</code> -- (optional) only the comments that have been moderated (true, false). Default false.
 *   <li><code>page</code> -- (optional) the page number of the comments returned. Default 1.
 *   <li><code>pagesize</code> -- (optional) the amount of results. Default 1000.
 *   <li><code>returngroups</code> -- (optional) for which groups should the visible fields be returned (none, specified). Default specified if multiple groups, none if one group.
 *   <li><code>contents</code> -- (optional) accepts "all" to return the full contents. Default all.
 *   <li><code>attachments</code> -- (optional) which attachments should be returned (all, context). Default all.
 *   <li><code>emails</code> -- (optional) accepts "all" to add member emails in the XML for returned comments.
 *   <li><code>labels</code> -- (optional) only the comments with these labels. Default any.
 *   <li><code>position</code> -- (optional) only the comments that contain this label in their first position (any, first). Default any.
 *   <li><code>statuses</code> -- (optional) statuses separated by a comma, only the tasks with the given statuses.
 * </ul>
 */
@Output(types = { OutputType.XML, OutputType.JSON })
public final class GetCommentsByFilter implements Generator, SingleCheck {

  private final static Logger LOGGER = LoggerFactory.getLogger(GetCommentsByFilter.class);

  private static final long DEFAULT_MAX_NB = 1000;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Requesting member emails needs account-management rights. Anything else needs no check
    // beyond the member check.
    PermissionCheck check = new NoCheck();
    if ("all".equals(req.getParameter(StandardParameters.emails))) {
      check = new ManageAccountCheck();
    }
    if (req.getMember() != null) {
      return new ViewMemberCheck(req.getMember(), check);
    }
    return check;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Get the params
    String groups = req.getParameter(StandardParameters.groups);
    // The context group is used only when no groups parameter is given. Without either, the
    // request fails.
    if (groups == null && req.getGroup() != null) {
      groups = req.getGroup().getName();
    }
    if (groups == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Missing context group");
      return;
    }
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    int page = (int) req.getParameter(StandardParameters.page, 1l);
    String returngroups = req.getParameter(StandardParameters.returngroups);
    String contents = req.getParameter(StandardParameters.contents, "all");
    String attachments = req.getParameter(StandardParameters.attachments, "all");
    String emails = req.getParameter(StandardParameters.emails, "none");
    String context = req.getParameter(StandardParameters.context, "all");
    String paths_param = req.getParameter(StandardParameters.paths, null);
    String title = req.getParameter(StandardParameters.title, null);
    String type = req.getParameter(StandardParameters.type, null);
    String types = req.getParameter(StandardParameters.types);
    Long author = req.getParameter(StandardParameters.author, -1L);
    String createdafter = req.getParameter(StandardParameters.createdafter, null);
    String createdbefore = req.getParameter(StandardParameters.createdbefore, null);
    boolean archived = req.getParameter(StandardParameters.archived, false);
    boolean moderated = req.getParameter(StandardParameters.moderated, false);
    String labels = req.getParameter(StandardParameters.labels, null);
    String position = req.getParameter(StandardParameters.position, "any");
    String statuses = req.getParameter(StandardParameters.statuses, null);
    // Verify label logic
    if (!Comments.checkLabels(res, labels)) {
      return;
    }
    // Check accesses, etc
    Database db = req.getDatabase();
    UserDetails userdetails;
    if (req.getMember() != null) {
      userdetails = new UserDetailsManager().get(db, req.getMember().getId(), false);
    } else {
      userdetails = SecurityUtils.getDefaultUserDetails();
    }
    // Group names are not trimmed, so "a, b" looks up " b". The first unknown or inaccessible
    // group rejects the whole request.
    String[] groupnames = groups.split(",");
    Collection<String> grps = new ArrayList<>();
    Collection<Group> grpc = new ArrayList<>();
    for (String groupname : groupnames) {
      Group grp = DatabaseQuery.getGroupByName(db, groupname);
      if (grp == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: " + groupname);
        return;
      }
      if (!GroupRule.userHasAccess(grp, userdetails)) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Not allowed to access group: " + groupname);
        return;
      }
      grps.add(grp.getName());
      grpc.add(grp);
    }
    Collection<String> paths = null;
    Collection<String> statusesList = null;
    Collection<String> typesList = null;
    if (paths_param != null) {
      // A plain comma split is used here, so empty entries such as in "a,,b" are kept.
      paths = Arrays.asList(paths_param.split(","));
    }
    // Depending on the context, the parameters for the search are modified
    if ("group".equals(context)) {
      if (paths_param != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTEXT_AMBIGUOUS, "Context 'group' cannot be used with 'paths' parameter");
        return;
      }
      paths = new ArrayList<>();
      // Set the path as the links to the group
      for (Group g : grpc) {
        paths.add(GlobalSettings.get("servletPrefix") + "/com.obvavik.general/" + g.getId());
      }
    }
    // Analyze the type parameters (comma-separated)
    if (types != null) {
      typesList = Arrays.asList(types.split(","));
    }
    // Analyze the status parameters (comma-separated)
    if (statuses != null) {
      statusesList = Arrays.asList(statuses.split(","));
    }
    // Analyze the author parameter to make sure it is valid
    Member authormem = null;
    // -1 means no author filter. Any other id must match an existing member.
    if (!author.equals(-1L)) {
      authormem = DatabaseQuery.getMemberById(db, author);
      if (authormem == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.MEMBER_INVALID, "The author id is not valid: " + author);
        return;
      }
    }
    // Transform the date strings into a date object
    Date after = null;
    // Each date is parsed on its own, so the error message can name the parameter that failed.
    try {
      if (createdafter != null) {
        after = ISO8601.DATETIME.parse(createdafter);
      }
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DATE_INVALID, "The createdafter date is invalid: " + createdafter);
      return;
    }
    Date before = null;
    try {
      if (createdbefore != null) {
        before = ISO8601.DATETIME.parse(createdbefore);
      }
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DATE_INVALID, "The createdbefore date is invalid: " + createdbefore);
      return;
    }
    // The last flag is false only for context "uri". Both "all" and "group" pass true.
    Collection<XLink> comments = DatabaseQuery.getCommentsByFilterParams(db, page, pagesize, grps, paths, title, type, typesList, authormem, after, before, archived, moderated, labels, "first".equals(position), statusesList, "uri".equals(context) ? false : true);
    // Prepare the output
    // By default, only return groups data if multiple groups specified
    if (returngroups == null) {
      // Group data defaults to "specified" only when more than one group was given. For example,
      // "a,b" returns groups and "a" does not.
      returngroups = grpc.size() > 1 ? "specified" : "none";
    }
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("comments");
    out.startCollection("comments", OutputPrinter.CollectionOption.JSON_ONLY);
    long pbefore = System.currentTimeMillis();
    for (XLink comment : comments) {
      // The database is passed only when attachments are "all" or "context". Any other value gets
      // null, so no attachment data is loaded.
      out.writeComment(comment, (("all".equals(attachments) || "context".equals(attachments)) ? db : null), null, "specified".equals(returngroups) ? grpc : null, true, "all".equals(contents), "all".equals(attachments), "all".equals(emails));

    }
    profiling("printing comments", comments.size(), pbefore);
    out.endCollection();
    out.endObject();
    out.flush();
  }

  // Logs a warning only when the elapsed milliseconds exceed the DatabaseQuery profiling
  // threshold.
  private static void profiling(String name, int count, long before) {
    long after = System.currentTimeMillis();
    long diff = after - before;
    if (diff > DatabaseQuery.profiling) {
      LOGGER.warn(name + ": " + count + " ---> " + diff + "ms.");
    }
  }

}
