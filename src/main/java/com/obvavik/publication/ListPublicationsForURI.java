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
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.MD5;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Publication;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Returns a list of publications related to the specified URI.
 *
 */
@Requires(database = true, uri = true, group = true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class ListPublicationsForURI implements Generator, SingleCheck, Cacheable {

  private static final String PUBLICATION_ATTRIBUTE = ListPublicationsForURI.class.getName()+".publications";

  /**
   * Returns the etag of the list of publications sent to client.
   * The publications are stored as attribute to be used in process().
   */
  @Override
  public String getETag(GeneratorRequest req) throws DatabaseException {
    // Unlike the member list, there is no null check on this result: both branches of
    // loadPublications() return a list, and the empty case yields an empty list.
    List<Publication> pubs = loadPublications(req);

    // store in request to re-use later and avoid loading again
    req.getHttpServletRequest().setAttribute(PUBLICATION_ATTRIBUTE, pubs);

    // The etag joins each publication's root modified date in order, then hashes it, so a change
    // to any root or to the set of ancestors changes it.
    StringBuilder etag = new StringBuilder();
    for (Publication pub : pubs) {
      etag.append(pub.getRootModified()).append('|');
    }
    return MD5.hash(etag.toString());
  }

  /**
   * Return a permission according to the status of the member.
   *
   * Creates a VIEW URI check, combined with a VIEW member check if there is a member.
   *
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // If a logged-in member
    if (req.getMember() != null)
      return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getGroup(), req.getURI()));
    else
      return new ViewURICheck(req.getGroup(), req.getURI());
  }

  /**
   * Returns an XML description of the publications the URI is a part of.
   *
   * @throws DatabaseException If a database error happens
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // re-use the publication loaded for calculating the etag
    List<Publication> pubs = null;
    // Without a servlet request there is no cached attribute, so the publications are loaded again
    // below.
    if (req.getHttpServletRequest() != null)
      pubs = (List<Publication>)req.getHttpServletRequest().getAttribute(PUBLICATION_ATTRIBUTE);

    // Reached when getETag() did not run for this request.
    if (pubs == null) {
      pubs = loadPublications(req);
    }

    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("publications");
    out.startCollection("publications", OutputPrinter.CollectionOption.JSON_ONLY);
    // pubs is not null-checked here; the loop relies on loadPublications() returning a list.
    for (Publication pub : pubs) {
      Publications.print(pub, out);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  /**
   * Load publications from database
   * @throws DatabaseException
   */
  private List<Publication> loadPublications(GeneratorRequest req) throws DatabaseException {
    // With rootonly, only a publication whose root is this URI is returned, ignoring the member;
    // otherwise every ancestor publication visible to the member, or to the default user when
    // anonymous.
    if (req.getParameter(StandardParameters.rootonly, false)) {
      Publication pub = DatabaseQuery.getPublicationByRootURI(req.getDatabase(), req.getURI(), false);
      // Both branches return a list, never null, which getETag() and process() depend on.
      return pub == null ? Collections.emptyList() : Collections.singletonList(pub);
    } else {
      UserDetails userdetails = req.getMember() == null ? SecurityUtils.getDefaultUserDetails()
          : new UserDetailsManager().get(req.getDatabase(), req.getMember().getId(), false);
      return Publications.getAncestorPublications(req.getDatabase(), req.getURI(), userdetails);
    }
  }
}
