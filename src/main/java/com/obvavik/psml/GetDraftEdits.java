/*
 * Writes the draft edits of one document, grouped by locator, and can add each draft's resolved
 * content. It first checks the optional fragment, then configures one DocumentContentResolver that
 * all drafts share. When contents=all and transclude are set, the resolver also gets transclusion
 * and publication context. It then opens a "drafts" object holding the URI's last-modified time
 * and a collection. For each locator it queries the group's drafts and writes them one by one. The
 * finally blocks close each draft object and the outer structure even when an error occurs, so the
 * output stays well formed.
 */
package com.obvavik.psml;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * <pre>
 * get-draft-edits
 *
 * URI parameters: none
 *
 * Request parameters:
 *
 * Get the Draft Edits for a particular document.
 *
 * </pre>
 *
 */
@Requires(group=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetDraftEdits implements Generator, SingleCheck {

  /**
   * Single check, the URI must be viewable in the group.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {
    // Get the parameters
    boolean contents = "all".equals(req.getParameter(StandardParameters.contents));

    // Get the appropriate locators
    Database db = req.getDatabase();
    URI uri = req.getURI();
    // The edit group from GroupRule, not the request group, is used for the fragment check, the
    // resolver and the draft query.
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
    String fragment = req.getParameter(StandardParameters.fragment);

    // Without a fragment parameter every fragment is listed; a named fragment the URI lacks in
    // this group ends with 404 before any output is started.
    if (fragment != null && !URIRule.hasFragment(uri, group, fragment, req.getDatabase())) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: "+fragment);
      return;
    }

    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setFragmentInfo(true);
    resolver.setPSMLFormat(true);
    // Transclusion and publication settings only matter when content is printed, so they are set
    // only when contents=all and transclude is true.
    if (contents && req.getParameter(StandardParameters.transclude, false)) {
      Member auth_mem = req.getAuthenticatedMember();
      // An anonymous request falls back to the default user details for transclusion.
      UserDetails userdetails = auth_mem == null? SecurityUtils.getDefaultUserDetails() : new UserDetailsManager().get(db, auth_mem.getId(), false);
      resolver.setTransclude(userdetails);
      String publicationid = req.getParameter(StandardParameters.publicationid);
      if (!Strings.isEmpty(publicationid)) {
        int position = (int)req.getParameter(StandardParameters.position, 1L);
        Publication publication = Publications.findValidURIPublication(req.getDatabase(), publicationid, true, uri);
        // If no valid publication matches the ID, no publication context is set and the request
        // still goes on.
        if (publication != null) {
          resolver.setPublication(publication, position, false);        
        }
      } else if ("true".equals(req.getParameter(StandardParameters.publication))) {
        // Without a publication ID, publication=true uses a blank publication for this URI and
        // group at position 1.
        resolver.setPublication(Publications.blank(uri, group), 1, true);
      }
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("drafts");
    // Version of file
    if (uri.getLastModified() != null) {
      out.field("modified", ISO8601.format(uri.getLastModified().getTime(), ISO8601.DATETIME));
    }
    out.startCollection("drafts", OutputPrinter.CollectionOption.JSON_ONLY);
    try {
      List<Locator> locators;
      // With no fragment, locators come in ascending fragment order; otherwise only the named
      // fragment's locators are read.
      if (fragment == null) {
        locators = uri.getLocatorsList(Predicates.predicateOrderBy(db, "fragment ascending"));
      } else {
        locators = uri.getLocatorsList(Predicates.predicateLocatorFragment(db, fragment));
      }
      // Print all the locators
      if (locators != null) {
        for (Locator locator : locators) {
          Iterator<XLink> drafts = DatabaseQuery.getXLinksByDraftGroupLocatorMember(db, group.getId(), locator.getId(), null, false);
          // Go over all the edits
          while (drafts.hasNext()) {
            XLink draft = drafts.next();
            // writeDraftEdit leaves the draft object open, so the content field below lands inside
            // it before the finally closes it.
            out.writeDraftEdit(draft, locator, null, false);
            // Getting the content of the draft
            try {
              Member mem = draft.getMember();
              // Content is resolved only for drafts that have a member, because draft content is
              // included by member ID; the shared resolver gets its fragment and member reset for
              // each draft.
              if (contents && mem != null) {
                resolver.setFragment(locator.getFragment());
                resolver.includeDraftContent(mem.getId());
                out.field("content", IOUtils.toString(resolver.getContent(db), StandardCharsets.UTF_8), OutputPrinter.FieldOption.XML_COPY);
              }
            } catch (Exception ex) {
              // A content failure sets a server error but does not stop the loop, so later drafts
              // are still written.
              res.setError(GeneratorStatus.SERVER_ERROR, "Unable to load content for draft ID "+draft.getId()+": "+ex.getMessage());
            } finally {
              // close draft edit object
              out.endObject();
            }
          }
        }
      }
    } finally {
      // close drafts collection and draft object
      out.endCollection();
      // Closing the collection before the object mirrors the order in which they were opened.
      out.endObject();
      out.flush();
    }
  }
}
