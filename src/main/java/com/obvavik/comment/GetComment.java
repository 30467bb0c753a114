/*
 * Returns one comment by id as XML or JSON. Permission needs view access to the xlink, or edit
 * access when emails=all. For a signed-in member that check is wrapped in a member check. An
 * unknown id asks for nothing. process answers NOT_FOUND for anything that is not a comment. When
 * group fields are wanted, it loads the member's user details, or the defaults for anonymous
 * requests, before writing the comment.
 */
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
import com.obvavik.db.model.Group;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.Collection;

/**
 * Action meant to GET a comment.
 *
 * <h2>Parameters</h2>
 * <p>This service accepts the following parameters:</p>
 * <ul>
 *   <li><code>id</code> -- the id of the xlink to get.
 *   <li><code>emails</code> -- (optional) accepts "all" to add member emails in the XML.
 * </ul>
 */
@Output(types = { OutputType.XML, OutputType.JSON })
@Requires(parameters={"id"})
public final class GetComment implements Generator, SingleCheck {

  /**
   * Requires view access to the comment, or edit access when emails are requested.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    PermissionCheck check = new NoCheck();
    // A missing id becomes -1L; if no xlink matches, check stays NoCheck.
    XLink xl = DatabaseQuery.getXLinkById(req.getDatabase(), req.getParameter(StandardParameters.id, -1L));
    if (xl != null) {
      // The constant comes first, so a missing emails parameter simply falls to the view check.
      if ("all".equals(req.getParameter(StandardParameters.emails))) {
        check = new EditXLinkCheck(URIRule.getURIByXLink(xl), xl);
      } else {
        check = new ViewXLinkCheck(xl);
      }
    }
    // Anonymous requests get the inner check alone, with no member wrapper.
    if (req.getMember() != null) {
      return new ViewMemberCheck(req.getMember(), check);
    }
    return check;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String returngroups = req.getParameter(StandardParameters.returngroups, "none");
    String emails = req.getParameter(StandardParameters.emails, "none");
    Database db = req.getDatabase();
    XLink xl = DatabaseQuery.getXLinkById(req.getDatabase(), req.getParameter(StandardParameters.id, -1L));
    if (!XLinks.isComment(xl)) {
      // The error message echoes the requested id, which is -1 when the parameter was absent.
      res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.COMMENT_NOT_FOUND, "No comment found with ID " + req.getParameter(StandardParameters.id, -1L));
      return;
    }
    // Prepare the output
    Collection<Group> groups = Comments.getReturnGroups(req);
    UserDetails userdetails = null;
    // returngroups defaults to none, so userdetails stays null unless another value is passed, for
    // example returngroups=all.
    boolean includeGroups = !"none".equals(returngroups);
    if (includeGroups) {
      if (req.getMember() != null) {
        userdetails = new UserDetailsManager().get(db, req.getMember().getId(), false);
      } else {
        userdetails = SecurityUtils.getDefaultUserDetails();
      }
    }
    UniversalPrinter out = res.getUniversalWriter();
    // Emails are printed only for the exact value all, the same case in which the permission step
    // required edit access.
    out.writeComment(xl, db, null, groups, true, true, true, "all".equals(emails), null, userdetails, null);
    out.flush();
  }

}
