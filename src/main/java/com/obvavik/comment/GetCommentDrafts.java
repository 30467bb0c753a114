package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Action meant to GET comment drafts for the requesting member.<br/>
 * It writes in XML the comments in the connexion stream.
 *
 * <h2>Parameters</h2>
 * This service accepts the following parameters:
 * <ul>
 *   <li><code>page</code> -- the page of comments to return (default 1).
 *   <li><code>pagesize</code> -- the max size of the page (default 10).
 * </ul>
 *
 * <h2>Returns</h2>
 * <p>A <code>comments</code> element containing each comment draft.</p>
 */
@Output(types = { OutputType.XML, OutputType.JSON })
public final class GetCommentDrafts implements Generator, SingleCheck {

  private static final long DEFAULT_MAX_NB = 10;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Drafts belong to the requesting member, so only a member check applies.
    return new ViewMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Get the params
    int page = (int) req.getParameter(StandardParameters.page, 1L);
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    Database db = req.getDatabase();
    // The query can return pagesize + 1 rows. The extra row only signals that more drafts exist.
    List<XLink> comments = DatabaseQuery.getCommentDraftsByMember(db, page, pagesize, req.getMember().getId(), true);
    // Prepare the output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("comments");
    // For example, with pagesize 10 and 11 rows, limitreached is written and the 11th row is
    // dropped, so 10 are printed.
    if (comments.size() == pagesize + 1) {
      out.field("limitreached", true);
      comments.remove(pagesize);
    }
    out.startCollection("comments", OutputPrinter.CollectionOption.JSON_ONLY);
    Collection<Group> groups = Comments.getReturnGroups(req);
    for (XLink comment : comments) {
      out.writeComment(comment, db, null, groups, true, true, false, false);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
