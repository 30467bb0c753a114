/*
 * Returns the recent log entries as XML to system administrators. If the clear parameter is true,
 * all recent log filters are cleared first.
 */
package com.obvavik.content;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.RecentLogFilter;
import com.obvavik.base.logback.RecentLogs;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Searches and returns an XML representation of the log files.
 *
 */
public final class GetRecentLog implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // The clear flag defaults to false. Clearing happens before the RecentLogs instance is
    // created, so the output is built after the clear.
    if (req.getParameter(StandardParameters.clear, false)) {
      RecentLogFilter.clearAll();
    }
    XMLWriter xml = res.getXMLWriter();
    // A new RecentLogs instance is made for each request and written straight to the response.
    RecentLogs.newInstance().toXML(xml);
  }
}
