/*
 * Deletes the comment named by the xlink parameter and answers with an empty comment-delete
 * object. Both methods look the xlink up by the same id. When it is missing, the permission step
 * asks for nothing and process answers NOT_FOUND. process rejects xlinks that are not comments or
 * that are workflow links. It reads what it needs from the xlink before deleting it, then updates
 * group state, commits, notifies the changes manager, reindexes the page and logs the deletion.
 */
package com.obvavik.comment;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.DeleteXLinkCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.LocatorRule;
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
import com.obvavik.db.model.Locator;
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
 * Action meant to DELETE a comment. <br/>
 * It write in XML in the connexion stream that the element
 * was deleted.
 *
 * <h2>Parameters</h2>
 * <p>This service accepts the following parameters:</p>
 * <ul>
 *   <li><code>xlink</code> -- the id of the xlink to delete.
 * </ul>
 *
 * <h2>Returns</h2>
 * <p>XML is returned:</p>
 * <pre>{@code <comment-delete/>}</pre>
 */
@Output(types = { OutputType.XML, OutputType.JSON })
@Requires(member=true, parameters={"xlink"})
public final class DeleteComment implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Database db = req.getDatabase();
    // A missing xlink parameter becomes -1L, which the lookup is expected not to match.
    XLink xlink = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));
    // With no xlink there is nothing to protect, so only process's NOT_FOUND answer remains.
    if (xlink == null)
      return new NoCheck();
    return new ViewMemberCheck(req.getMember(), new DeleteXLinkCheck(URIRule.getURIByXLink(xlink), xlink));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    XLink xl = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));
    if (xl == null) {
      res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.COMMENT_NOT_FOUND);
      return;
    } else if (!XLinks.isComment(xl) || XLinks.isWorkflow(xl)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_COMMENT);
      return;
    }
    // Locator, groups, id and task root are all read from the xlink before deleteXLink runs, and
    // later steps reuse them after it is gone.
    Locator loc = LocatorRule.getLocatorByXLink(db, xl);
    Collection<Group> groups = XLinkRule.getGroups(xl);
    Long xlid = xl.getId();
    boolean isTask = XLinkRule.isTask(xl);
    XLink taskroot = isTask ? XLinks.getThreadRoot(xl) : null;
    // When the deleted comment is itself the thread root, taskroot is cleared, so taskUpdated gets
    // the deleted id instead of a root xlink.
    if (taskroot != null && taskroot.equals(xl)) {
      taskroot = null;
    }
    XLinkRule.deleteXLink(db, req.getTransaction(), xl, loc);
    // One timestamp is shared by every group, so all of them record the same modification time.
    Date modified = new Date();
    for (Group grp : groups) {
      GroupStateManager.singleton().setCommentsModified(grp, modified);
    }
    // The deletion is committed before the notifications and indexing below, and a new transaction
    // is started for any later work.
    req.getTransaction().commitAndStart();
    ChangesManager changes = ChangesManager.getInstance();
    changes.deleteComment(db, xlid, groups);
    if (isTask) {
      if (taskroot == null) {
        changes.taskUpdated(db, null, xlid, groups);
      } else {
        changes.taskUpdated(db, null, taskroot, groups);
      }
    }
    // The page the comment was attached to is reindexed only if its URI qualifies for URL
    // indexing.
    URI uri = loc.getURI();
    // Update the search index to inform the comment was deleted
    if (URIs.canBeIndexedAsURL(uri)) {
      IndexMaster.getInstance().indexURL(uri.getId(), false, null, new PSRequester("Deleting comment " + xlid));
    }
    SecurityLog.info(SecurityLog.EventType.DELETION, "Comment {} was deleted", xlid);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("comment-delete");
    out.endObject();
    out.flush();
  }

}
