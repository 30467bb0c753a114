package com.obvavik.security;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLogViewer;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A service to get the security log.
 *
 * <p>The optional <code>date</code> parameter selects the day of the log and the optional
 * <code>page</code> parameter selects the page of the log.
 *
 * <p>Note that the date parameter must be compatible with the ISO8601 date format.
 *
 * @see SecurityLogViewer
 */
@PublicAPI
public final class GetSecurityLog implements Generator, SingleCheck {

  /**
   * Only system administrators may read the security log.
   */
  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // A missing date leaves the viewer on its default day.
    String date = req.getParameter(StandardParameters.date);
    // Page 1 and any smaller value leave the viewer on its default page.
    int page = (int) req.getParameter(StandardParameters.page, 1L);
    SecurityLogViewer viewer = new SecurityLogViewer();
    try {
      if (date != null) viewer.setDate(ISO8601.parseAuto(date));
      if (page > 1) viewer.setPage(page);
      viewer.build();
      XMLWriter xml = res.getXMLWriter();
      viewer.toXML(xml);
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid ISO8601 date");
    }
  }

}
