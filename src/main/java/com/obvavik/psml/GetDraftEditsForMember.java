package com.obvavik.psml;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.comment.Comments;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * <pre>
 * get-draft-edits-for-member
 * 
 * URI parameters: 
 * 
 * Request parameters:
 *    page      (optional)
 *    pageSize  (optional)
 *    
 * Get a list of 'draft edits'; draft edits (private comments), for a given member. 
 * </pre>
 *
 */
@Requires(member=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetDraftEditsForMember implements Generator, SingleCheck {
  
  /**
   * Default number of drafts per page.
   */
  private final static long DEFAULT_MAX_NB = 10;
  
  /**
   * Check for single comments.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember());
  }
  
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Request parameters
    int page = (int) req.getParameter(StandardParameters.page, 1L);
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    Database db = req.getDatabase();
    Long memberid = req.getMember().getId();
    
    // The query is asked for one row beyond the page size so the caller can detect more results.
    List<XLink> drafts = DatabaseQuery.getXLinksByDraftEditMember(db, page, pagesize, memberid, true);
    
    // Generate the XML
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("drafts");
    // Did we reach the limit?
    if (drafts.size() == pagesize + 1) {
      out.field("limitreached", true);
      // Removes by int index, the last element, not by object.
      drafts.remove(pagesize);
    }
    out.startCollection("drafts", OutputPrinter.CollectionOption.JSON_ONLY);
    try {
      // Get the returned comments groups
      Collection<Group> groups = Comments.getReturnGroups(req);
      // Print all the drafts
      for (XLink draft : drafts) {
        // Drafts whose thread root has no locator are skipped silently.
        Locator locator = findLocator(draft);
        if (locator != null) {
          out.writeDraftEdit(draft, locator, groups, true);
        }
      }
    } finally {
      out.endCollection();
      out.endObject();
      out.flush();
    }
  }
  
  /**
   * Given a Comment, returns a locator to a document containing this comment.
   */
  private Locator findLocator(XLink edit) {
    // The locator comes from the thread root, since replies may not carry their own.
    XLink root = XLinks.getThreadRoot(edit);
    Iterator<?> iterator = root.getLocatorsForXLinkCol().iterator();
    if (iterator.hasNext()) {
      // Only the first locator is used when several exist; their order follows the collection.
      LocatorForXLink lfx = (LocatorForXLink) iterator.next();
      return lfx.getLocator();
    }
    return null;
  }
  
}
