package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.CreateProjectCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;

/**
 * Get the details of an external URI as well as details of where it is used in ObvaVik.
 *
 * <ul class="column-list">
 *   <li><code class='attribute'>returngroups</code> If set returns accessible groups or all groups</li>
 * </ul>
 *
 * <p>If <code>returngroups</code> is set to "accessible", then only the groups the member
 * has access to will be returned. If <code>returngroups</code> is set to "all",
 * then a member with 'Create Project' permission can see all the groups</p>
 *
 * <p>Only an external URI can be fetched.</p>
 *
 * <p>Part of the ObvaVik public API.</p>
 *
 */
@Requires(uri=true, member=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class GetExternalURI implements Generator, SingleCheck {

  /**
   * Requires 'Create Project' permission to return all groups,
   * forbids URIs that are not external, otherwise requires the member to be viewable.
   */
  @Override
  @ContentPermission(ViewMemberCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // This test comes first, so "all" returns only the Create Project check, and neither the
    // external nor the member check below is returned.
    if ("all".equals(req.getParameter(StandardParameters.returngroups)))
      return new CreateProjectCheck();
    // A URI that is not external gets ForbiddenCheck.
    if (!URIs.isExternal(req.getURI())) return new ForbiddenCheck();
    return new ViewMemberCheck(req.getMember());
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws IOException, DatabaseException {

    URI uri = req.getURI();
    Long memberid = req.getMember().getId();
    Database db = req.getDatabase();
    // The default "none" skips usages. Any other value writes them, and only the exact value "all"
    // passes true to writeURLUsage.
    String allgroups = req.getParameter(StandardParameters.returngroups, "none");

    UniversalPrinter out = res.getUniversalWriter();
    // endObject below closes the object begun here, so any usages are printed inside it.
    out.writeExternalURI(uri, false, null);
    if (!"none".equals(allgroups)) out.writeURLUsage(uri, memberid, "all".equals(allgroups), db);
    out.endObject();
    out.flush();
  }

}
