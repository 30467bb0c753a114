package com.obvavik.comment;

import com.obvavik.base.changes.ChangesManager;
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
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

/**
 * Unarchives a comment
 */
@Requires(member=true, parameters="xlink")
@Output(types= {OutputType.XML, OutputType.JSON})
public final class UnarchiveComment implements Generator, SingleCheck {

  /**
   * Return permission to check to process this request.
   *
   * @param req The incoming request
   *
   * @return the permission check
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Validate the parameters
    Database db = req.getDatabase();
    // A missing or unknown xlink parameter returns NoCheck, so process() can report the not-found
    // error itself.
    XLink xlink = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));
    if (xlink == null) return new NoCheck();
    return new ViewMemberCheck(req.getMember(), new EditXLinkCheck(URIRule.getURIByXLink(xlink), xlink));
  }

  // Checks run in this order: exists, archived, then comment; the first one that fails sets the
  // error.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    // Get the parameters
    XLink xl = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));

    // Validate the request's parameters
    if (xl == null)
      res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.COMMENT_NOT_FOUND);
    else if (!XLinks.isArchived(xl))
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.COMMENT_NOT_ARCHIVED);
    else if (!XLinks.isComment(xl))
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_COMMENT);
    else { // Valid

      // Cache the URI (before to update the status)
      URI uri = URIRule.getURIByXLink(xl);
      // Update the status
      XLinkRule.unarchiveXLink(xl);
      // Set the modified date and modifier
      Date modified = new Date();
      xl.setModifiedBy(req.getMember());
      xl.setModifiedDate(modified);

      // Update the thread end where applicable
      if (XLinks.isComment(xl) && xl.getAccepted()) {
        // Only the end of an accepted thread is updated; unarchiving the root itself leaves the
        // thread end as it is.
        XLink thread_root = XLinks.getThreadRoot(xl);
        if (!xl.equals(thread_root)) {
          XLinkRule.updateThreadEnd(thread_root);
        }
      }
      // Update group comment states
      Collection<Group> groups = XLinkRule.getGroups(xl);
      for (Group grp : groups) {
        // All groups share one timestamp, the same one used for the comment's modified date.
        GroupStateManager.singleton().setCommentsModified(grp, modified);
      }

      // Committed before listeners and indexing run, so they see the unarchived state even if they
      // fail.
      req.getTransaction().commitAndStart();

      // Notify the changes listeners that the comment was unarchived
      ChangesManager.getInstance().unarchiveComment(db, xl, groups);

      // Notify the index master (only for documents)
      if (URIs.canBeIndexedAsURL(uri))
        IndexMaster.getInstance().indexURL(uri.getId(), false, null, new PSRequester("Unarchiving comment "+xl.getId()));

      // Gather the results in the UniversalPrinter
      UniversalPrinter out = res.getUniversalWriter();
      // The "moderated" flag is written only for comments that are not accepted.
      out.startObject("comment-unarchive");
      if (!xl.getAccepted())
        out.field("moderated", true);
      out.writeComment(xl);
      out.endObject();
      out.flush();
    }
  }

}
