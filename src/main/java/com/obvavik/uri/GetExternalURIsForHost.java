package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.List;

/**
 * Returns the external URIs for particular host.
 *
 * <ul>
 *   <li><code class='attribute'>host</code> Host to look up</li>
 *   <li><code class='attribute'>archived</code> If true only returns archived uris</li>
 *   <li><code class='attribute'>page</code> The page to return (starting with 1)</li>
 *   <li><code class='attribute'>pagesize</code> The number of results per page (default 200)</li>
 * </ul>
 *
 * <p>The URIs are paginated with 200 URIs per page by default.
 *
 * <p>If <code>archived</code> is set to "true", only archived URIs will be considered.
 *
 */
@Requires(database=true, parameters={"host"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetExternalURIsForHost implements Generator, SingleCheck {

  // This is the default pagesize only. A larger requested pagesize is not clamped to it.
  private static final int MAX_NB_RESULTS = 200;

  @Override
  @ContentPermission(AuthenticatedInternalCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Restricting to archived URIs needs the Edit All URLs permission instead of plain internal
    // access.
    boolean archivedOnly = req.getParameter(StandardParameters.archived, false);
    return archivedOnly? new EditAllURLsCheck() : new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {
    Database db = req.getDatabase();
    String host = req.getParameter(StandardParameters.host);
    boolean archivedOnly = req.getParameter(StandardParameters.archived, false);
    // Long.intValue keeps only the low 32 bits, so a page of 4294967297 becomes 1.
    int page = Long.valueOf(req.getParameter(StandardParameters.page, 1L)).intValue();
    int pagesize = Long.valueOf(req.getParameter(StandardParameters.pagesize,
                                                   Long.valueOf(MAX_NB_RESULTS))).intValue();
    List<URI> uris = DatabaseQuery.getExternalURIsByHost(db, host, archivedOnly, page,
                                                    pagesize, true);
    UniversalPrinter out = res.getUniversalWriter();
    out.startCollection("uris");
    // The query can return more than pagesize entries. Extra entries only set limitreached and are
    // never printed.
    if (uris.size() > pagesize) out.field("limitreached", true);
    // The loop stops at whichever comes first, the list end or pagesize. An empty list gives an
    // empty "uris" collection.
    for (int i = 0; i < uris.size() && i < pagesize; i++)
      out.writeExternalURI(uris.get(i));
    out.endCollection();
    out.flush();
  }

}
