/*
 * Lists the cross-references that point to the requested URI, as a paged XML response. It checks
 * view access to the member and the URI first. process reads the paging parameters and rejects a
 * page below 1. It then finds the member's groups from the keys of their user flags and queries
 * the reverse xrefs for those groups. The results go inside a reversexrefs element, with a total
 * count and a flag showing whether more results exist.
 */
package com.obvavik.xref;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

@Requires(uri = true, member = true, database = true)
@PublicAPI
public final class ListURIReverseXRefs implements Generator, SingleCheck {

  /**
   * Default page size when the request has no pagesize parameter.
   */
  private static final int MAX_NB_RESULTS = 1000;

  /**
   * @see com.obvavik.base.generator.SingleCheck#getPermissionCheck(GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Member member = req.getMember();

    // Parameters for paging from the request or use defaults
    int page = Long.valueOf(req.getParameter(StandardParameters.page, 1L)).intValue();
    int pagesize = Long.valueOf(req.getParameter(StandardParameters.pagesize, MAX_NB_RESULTS)).intValue();
    // Pages are numbered from 1, so a page of 0 or below returns a bad request before any database
    // access.
    if (page < 1) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Parameter page must be larger than 0");
      return;
    }

    // Get the member's groups
    UserDetails userdetails = new UserDetailsManager().get(db, member.getId(), false);

    boolean admin = MemberRule.isAdministrator(userdetails.flags());
    Collection<String> grps = new ArrayList<>(userdetails.flags().keySet());
    Collection<Group> groups = GroupRule.getGroupsByNames(db, grps);
    // The rest of the method reads a result longer than pagesize as a sign that further results
    // exist.
    List<XLink> reversexrefs = com.obvavik.db.DatabaseQuery.getReverseXRefsByURIGroups(db, uri.getId(), groups, page, pagesize, true);

    XMLWriter xml = res.getXMLWriter();

    xml.openElement("reversexrefs");

    // An administrator on page 1 whose result fits in one page already holds the full list, so its
    // size is used and no second query is needed. For example, 40 results with a page size of 1000
    // gives 40. Every other case runs a separate count over all groups.
    int countAll = (admin && reversexrefs.size() <= pagesize && page == 1 ? reversexrefs.size() : com.obvavik.db.DatabaseQuery.getReverseXRefCountByURI(db, uri));
    xml.attribute("count-all-groups", countAll);

    // add a flag to indicate if limit is reached or not
    if (reversexrefs.size() > pagesize) xml.attribute("limitreached", "true");

    // Add the list of xrefs
    for (int i = 0; i < reversexrefs.size() && i < pagesize; i++) {
      // The loop stops at pagesize, so an extra row returned by the query is used only for the
      // limitreached flag and is never written.
      XLink xl = reversexrefs.get(i);
      XRef xref = new XRef(xl);
      xref.reverseXRefToPSML(xml, true);
    }

    xml.closeElement();
  }
}
