package com.obvavik.publication;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.MD5;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Publication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Returns a list of publications that can be viewed by a member.
 *
 */
@Requires(database = true, member = true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class ListPublicationsForMember implements Generator, SingleCheck, Cacheable {

  /**
   * Request attribute used to store the publications loaded for the etag.
   */
  private static final String PUBLICATIONS_LIST_ATTRIBUTE = ListPublicationsForMember.class.getName()+".publications";

  /**
   * Default maximum number of publications to return.
   */
  private static final int DEFAULT_MAX_NB = 100;


  /**
   * Get ETag from the root modified dates of the publications.
   */
  @Override
  public String getETag(GeneratorRequest req) throws DatabaseException {
    // The same list is reused by process() through a request attribute, so loading it here also
    // serves the response body when the etag does not match.
    List<Publication> pubs = loadPublications(req);
    if (pubs == null) return null;

    // store in request to re-use later and avoid loading again
    req.getHttpServletRequest().setAttribute(PUBLICATIONS_LIST_ATTRIBUTE, pubs);

    // The etag covers only root modified dates in list order, so adding, removing or reordering
    // publications changes it, but edits that leave every root modified date alone do not.
    StringBuilder etag = new StringBuilder();
    for (Publication pub : pubs) {
      etag.append(pub.getRootModified()).append('|');
    }
    // An empty list hashes the empty string, so every member with no visible publications gets the
    // same etag.
    return MD5.hash(etag.toString());
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // re-use the publication loaded for calculating the etag
    @SuppressWarnings("unchecked")
    List<Publication> pubs = (List<Publication>) req.getHttpServletRequest().getAttribute(PUBLICATIONS_LIST_ATTRIBUTE);
    // Falls back to loading when getETag() was not called for this request; the group and paging
    // parameters are the same either way, so the list matches.
    if (pubs == null) {
      pubs = loadPublications(req);
    }

    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("publications");
    // The collection wrapper is only written for JSON; in XML each publication sits directly
    // inside the outer element.
    out.startCollection("publications", OutputPrinter.CollectionOption.JSON_ONLY);
    if (pubs != null) {
      for (Publication pub : pubs) {
        Publications.print(pub, out);
      }
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  // Publications are filtered by the keys of the member's flags map, which are used here as group
  // names.
  private List<Publication> loadPublications(GeneratorRequest req) throws DatabaseException {
    // Get list of groups to filter by
    List<String> groups = new ArrayList<>(new UserDetailsManager().get(req.getDatabase(), req.getMember().getId(), false).flags().keySet());
    // Paging defaults to page 1 with at most 100 publications; both values come from request
    // parameters and are cast to int.
    int page = (int)req.getParameter(StandardParameters.page, 1);
    int pagesize = (int)req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    return DatabaseQuery.getPublicationsByGroups(req.getDatabase(), groups, page, pagesize);
  }



}
