/*
 * Reports when a document, or one fragment of it, last changed, as a single ISO 8601 datetime
 * element. With no fragment parameter, it asks for the latest qualifying XLink on every locator of
 * the request URI and keeps the newest date. With a fragment, it first checks that the fragment
 * exists for the group and then looks only at that fragment's locator. Only XLinks whose content
 * role is in the exact list, or matches the pattern list, count. When nothing qualifies, the
 * current time is reported instead.
 */
package com.obvavik.content;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.util.Date;

import org.obvavik.xmlwriter.XMLWriter;

@Requires(uri=true, database=true)
public final class GetLastChangeDate implements Generator, SingleCheck {

  /**
   * Users who can view the URI can call this request
   */
  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewURICheck(req.getURI());
  }

  /**
   * Content roles that count as a change when they match exactly.
   */
  private static final String[] ROLES_EQUALS = new String[] {
      "Documentation"
    , "Comment"
    , "File Upload"
    , "File Attachment"
    , "File Creation"
  };

  /**
   * Role patterns, ending in %, that are passed as the starts-with list next to the exact roles.
   */
  private static final String[] ROLES_STARTS_WITH = new String[] {
    "Documentation-%"
  };

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    URI uri = req.getURI();
    Database db = req.getDatabase();
    Date latest = null;
    String fragment = req.getParameter(StandardParameters.fragment);
    if (fragment == null) {
      // The last locator modified for a document
      for (Locator loc : uri.getLocatorsCol()) {
        XLink last = DatabaseQuery.getXLinkByContentRoleLocatorLastChange(db, ROLES_EQUALS, ROLES_STARTS_WITH, loc.getId());
        // Keeps the later of the two dates regardless of the order in which locators are visited.
        // If one locator last changed on a Monday and another on a Wednesday, latest ends as the
        // Wednesday.
        if (last != null && (latest == null || latest.before(last.getDate())))
          latest = last.getDate();
      }
      
    } else {
      // The last change made for a fragment (i.e. section)
      if (!URIRule.hasFragment(uri, req.getGroup(), fragment, req.getDatabase())) {
        // An unknown fragment yields a not-found error, and no datetime is written.
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: "+fragment);
        return;
      }
      Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);
      // The same role filters are used as for the whole document, but only on this fragment's
      // locator.
      XLink last = DatabaseQuery.getXLinkByContentRoleLocatorLastChange(db, ROLES_EQUALS, ROLES_STARTS_WITH, loc.getId());
      latest = last != null ? last.getDate() : null;
    }
    
    // Falls back to the current time when no qualifying XLink was found, which includes a URI with
    // no locators.
    if (latest == null) {
      latest = new Date();
    }
    XMLWriter xml = res.getXMLWriter();
    // The date's epoch milliseconds are formatted as a full ISO 8601 date and time.
    xml.element("datetime", ISO8601.format(latest.getTime(), ISO8601.DATETIME));
    xml.flush();
  }

}
