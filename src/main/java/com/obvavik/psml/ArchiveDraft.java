/*
 * Archives a draft edit XLink on the requested URI, or deletes its fragment when nothing else
 * remains to show there. Both getPermissionCheck and process look up the XLink from the editid
 * parameter, which defaults to -1. Before acting, process checks the XLink's role and status and
 * that its locator resolves to the request URI. hasContent then picks the branch, and the reply is
 * a draft-delete object that carries fragmentdeleted only when the fragment is removed.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ArchiveXLinkCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.FragmentIDsLoader;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archives a draft on the specified URI, deleting its fragment if no other content remains.
 */
@Requires(uri=true, member=true, parameters="editid")
@Output(types={OutputType.XML, OutputType.JSON})
public final class ArchiveDraft implements Generator, SingleCheck {

  /**
   * The Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateFragment.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Check the user can view the XLinks if they have the editid on the URI
    Long editid = req.getParameter(StandardParameters.editid, -1L);
    XLink edit = DatabaseQuery.getXLinkById(req.getDatabase(), editid);
    // When no XLink matches the editid, no permission check is applied, and process then answers
    // that the draft was not found.
    if (edit == null) return new NoCheck();
    return new ViewMemberCheck(req.getMember(), new ArchiveXLinkCheck(req.getURI(), edit));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

    // Get edit XLink to be archived
    Long editid = req.getParameter(StandardParameters.editid, -1L);
    XLink edit = DatabaseQuery.getXLinkById(db, editid);

    // Only a Documentation or Documentation-Hidden XLink whose status is Documentation-Draft
    // counts as a draft; a Documentation XLink with any other status gets NOT_FOUND.
    if (edit == null || (!"Documentation".equals(edit.getContentRole()) && !"Documentation-Hidden".equals(edit.getContentRole())) || !"Documentation-Draft".equals(edit.getStatus())) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Draft was not found with ID: "+editid);
      return;
    }

    Locator loc = LocatorRule.getLocatorByXLink(db, edit);
    // A draft ID given with a URI other than the one its locator belongs to is answered as not
    // found, not archived.
    if (!req.getURI().equals(URIRule.getURIByLocator(db, loc))) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Draft with this ID not found on URI: "+editid);
      return;
    }
    String fragment = loc.getFragment();
    URI uri = req.getURI();
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("draft-delete");
    // Deleting also needs a group for the structure XLink update; without one, the draft is
    // archived even when no content is left.
    if (!hasContent(loc, editid, uri, db) && req.getGroup() != null) {
      // If there is no content left to display for this fragment, delete it as well
      LocatorRule.deleteLocator(db, uri, loc);
      try {
        Structure.removeFragmentFromStructureXLink(fragment, uri, req.getGroup(), req.getMember(), db);
      } catch (FoundationException ex) {
        LOGGER.error("Failed to update structure XLink", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
        return;
      }
      out.field("fragmentdeleted", true);
      uri.setLastModified(new Date());
    } else {
      // When content remains, the draft is kept as an archived XLink and stamped with the
      // requesting member and the current time.
      XLinkRule.archiveXLink(edit); // Archive the draft
      edit.setModifiedBy(req.getMember());
      Date modified = new Date();
      edit.setModifiedDate(modified);
    }
    out.endObject();
  }

  private boolean hasContent(Locator loc, long draftid, URI uri, Database db)
      throws IOException {
    Iterator<LocatorForXLink> xlinks = loc.getXLinksForLocator(
        Predicates.predicateLocatorForXLinkByContentRoleEquals(db, "Documentation-Original", false));
    while (xlinks.hasNext()) {
      // Any XLink matched by the original-role predicate other than the draft itself means the
      // fragment still has content.
      if (xlinks.next().getXLink().getId() != draftid)
        return true;
    }
    // Test the document itself
    if (!URIRule.isPSML(uri)) return false;
    FragmentIDsLoader handler = new FragmentIDsLoader();
    try (URIFetcher fetcher = new InternalURIFetcher(uri, null)) {
      XMLHelpers.parse(fetcher.getContent(), handler);
      // If the fragment ID still appears in the parsed document, the fragment has content and its
      // locator is kept.
      return handler.getFragmentIDs().contains(loc.getFragment());
    } catch (FoundationException | IOException ex) {
      LOGGER.error("Failed to parse original document", ex);
      // A parse failure counts as content, so the fragment is never deleted on the basis of a
      // document that could not be read.
      return true; // Just don't delete it.
    }
  }

}
