/*
 * Serves one view of the general log as XML to system administrators. The optional date and page
 * parameters are passed to a new GeneralLogViewer, which is then built and written to the
 * response. A date that cannot be parsed or a page that is not a number becomes a bad-request
 * error instead of XML.
 */
package com.obvavik.content;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.GeneralLogViewer;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Searches and returns an XML representation of the log files.
 *
 */
public final class GetGeneralLog implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The check returned here is the same class named by the ContentPermission annotation above,
    // so only system administrators get through.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String date = req.getParameter(StandardParameters.date);
    String page = req.getParameter(StandardParameters.page);
    GeneralLogViewer viewer = new GeneralLogViewer();
    try {
      if (date != null) {
        // parseAuto throws ParseException for text it cannot read as ISO 8601; that is caught
        // below and reported as a bad request.
        viewer.setDate(ISO8601.parseAuto(date));
      }
      if (page != null) {
        // A page such as "two" makes parseInt throw NumberFormatException. When either parameter
        // is absent, its setter is simply not called.
        viewer.setPage(Integer.parseInt(page));
      }
      viewer.build();
      // The XML writer is only requested after the parameters have parsed and the viewer is built,
      // so a bad parameter leads straight to the error response.
      XMLWriter xml = res.getXMLWriter();
      viewer.toXML(xml);
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid ISO8601 date");
    } catch (NumberFormatException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid page number");
    }
  }
}
