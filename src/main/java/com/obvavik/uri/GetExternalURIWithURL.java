package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.CreateProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Gets details (and usages) of an external URI given a URL
 *
 * <ul class="column-list">
 *   <li><code class='attribute'>url</code> The URL to look up</li>
 *   <li><code class='attribute'>returngroups</code> If set returns accessible groups or all groups</li>
 * </ul>
 *
 * <p>If <code>returngroups</code> is set to "accessible", then only the groups the member
 * has access to will be returned. If <code>returngroups</code> is set to "all",
 * then a member with 'Create Project' permission can see all the groups</p>
 *
 * <p>If no URI matches the URL, it will return a 404 - URI not found.</p>
 *
 * <p>Part of the ObvaVik public API.</p>
 *
 */
@Requires(member=true, parameters={"url"})
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class GetExternalURIWithURL implements Generator, SingleCheck {

  /**
   * Requires 'Create Project' permission to return all groups,
   * otherwise requires the member to be viewable.
   */
  @Override
  @ContentPermission(ViewMemberCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only the URL is known at this point. The external check happens in process, after the
    // lookup.
    if ("all".equals(req.getParameter(StandardParameters.returngroups)))
      return new CreateProjectCheck();
    return new ViewMemberCheck(req.getMember());
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws IOException, DatabaseException {

    // Get target URI
    String urlString = req.getParameter(StandardParameters.url);
    URL url;
    try {
      // The URL is encoded and normalised before the lookup. A malformed URL ends with a 400 that
      // echoes the input and the parser's message.
      url = RuleUtils.urlEncodeNormalize(urlString);
    } catch (MalformedURLException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL,
                   "Invalid URL "+urlString+": "+ex.getMessage());
      return;
    }

    // No matching URI gives a 404. A URI that exists but is not external gives a 400 below.
    URI uri = URIRule.getURIByURL(req.getDatabase(), url);
    if (uri == null) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.URI_NOT_FOUND);
      return;
    }
    if (!uri.getExternal()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "URI is not external");
      return;
    }

    Long memberid = req.getMember().getId();
    Database db = req.getDatabase();
    // The default "none" skips usages. Any other value writes them, and only "all" passes true to
    // writeURLUsage.
    String allgroups = req.getParameter(StandardParameters.returngroups, "none");

    UniversalPrinter out = res.getUniversalWriter();
    // endObject below closes the object begun here, so any usages are printed inside it.
    out.writeExternalURI(uri, false, null);
    if (!"none".equals(allgroups)) out.writeURLUsage(uri, memberid, "all".equals(allgroups), db);
    out.endObject();
    out.flush();
  }

}
