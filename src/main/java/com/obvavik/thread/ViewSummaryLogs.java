/*
 * Generator that writes a summary of the process logs as XML, either for all groups or for the
 * request's group. getPermissionCheck and process both read the allgroups parameter, so a request
 * with allgroups set to "true" needs a system admin check, while any other request needs edit
 * rights on the group.
 */
package com.obvavik.thread;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.OverallSummary;
import com.obvavik.base.logback.XLogException;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

@PublicAPI
public final class ViewSummaryLogs implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only the exact string "true" selects the all-groups summary.
    if ("true".equals(req.getParameter(StandardParameters.allgroups)))
      return new AdminSystemCheck(req.getHttpServletRequest());
    return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    XMLWriter xml = res.getXMLWriter();
    // Build summary
    XLoggerAdaptor logger = ProcessManager.getInstance().getLogger();
    OverallSummary summary = new OverallSummary(logger);

    try {
      if ("true".equals(req.getParameter(StandardParameters.allgroups))) {
        summary.build();
        summary.toXML(xml);
      } else if (req.getGroup() != null) {
        // Narrows the summary to this group's id before build.
        summary.setGroup(req.getGroup().getId());
        summary.build();
        summary.toXML(xml);
      } else
        res.setError(GeneratorStatus.BAD_REQUEST, "No group specified");
    } catch (XLogException ex) {
      // Log it
      req.getLogger(this).error("Unable to generate log summary", ex);
    }
    // Runs after an XLogException too, which is only logged, so whatever was written is still
    // flushed.
    xml.flush();
  }

}
