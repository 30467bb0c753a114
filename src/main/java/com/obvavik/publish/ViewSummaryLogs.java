/*
 * Builds an XML summary of the publish logs, either for every group or for the request's group.
 * The permission check and the processing both read the allgroups parameter: when it is "true",
 * system admin rights are needed and the summary covers all groups. Otherwise edit rights on the
 * group are checked and the summary is limited to that group's id.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.OverallSummary;
import com.obvavik.base.logback.XLogException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Produces a summary of the publish logs.
 */
public final class ViewSummaryLogs implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only the exact string "true" selects the all-groups path; any other value, such as "TRUE",
    // uses the group check.
    if ("true".equals(req.getParameter(StandardParameters.allgroups))) return new AdminSystemCheck(req.getHttpServletRequest());
    return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    XMLWriter xml = res.getXMLWriter();
    OverallSummary summary = new OverallSummary(PublishLogger.getInstance());
    try {
      // make sure a group is supplied or told to show all groups
      if ("true".equals(req.getParameter(StandardParameters.allgroups))) {
        summary.build();
        summary.toXML(xml);
      } else if (req.getGroup() != null) {
        // Set before build so that the summary is filtered to this group.
        summary.setGroup(req.getGroup().getId());
        summary.build();
        summary.toXML(xml);
      } else
        res.setError(GeneratorStatus.BAD_REQUEST, "No group specified");
    } catch (XLogException ex) {
      // The failure is only logged, and no error status is set on the response.
      req.getLogger(this).error("Unable to generate log summary", ex);
    }
    // Runs on every path, including the bad-request case and after a caught log exception.
    xml.flush();
  }

}
