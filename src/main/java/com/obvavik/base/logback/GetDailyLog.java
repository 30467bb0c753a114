package com.obvavik.base.logback;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns the events of a day of an XML log, a page at a time, in a <code>daily-log</code>
 * element: the events of the group, or of all groups for an administrator.
 *
 * <ul>
 *  <li><b>date</b> - the day, in ISO 8601 or "today" [default today]
 *  <li><b>allgroups</b> - "true" for the events of all groups
 *  <li><b>page</b>, <b>pagesize</b> - the page, from 1, and its size [default 1 and 100]
 * </ul>
 */
public abstract class GetDailyLog implements Generator, SingleCheck {

  /**
   * @return The log to read.
   */
  public abstract XLoggerAdaptor getLogger();

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // All groups require the system administration check; otherwise edit rights on the request's
    // group.
    if ("true".equals(req.getParameter(StandardParameters.allgroups))) return new AdminSystemCheck();
    return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    boolean allgroups = "true".equals(req.getParameter(StandardParameters.allgroups));
    Group group = req.getGroup();
    // Without allgroups the group is needed for the filter below.
    if (!allgroups && group == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "No group specified");
      return;
    }
    LogViewer viewer = new LogViewer(getLogger(), "daily-log");
    String date = req.getParameter(StandardParameters.date);
    try {
      // Absent and "today" both leave the viewer on today; a parsed date is turned into a day in
      // the server's zone.
      if (date != null && !"today".equals(date)) viewer.setDate(ISO8601.parseAuto(date));
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '" + date + "'");
      return;
    }
    // setPage raises values below 1 to 1, and pageSize replaces values that are not positive with
    // the default.
    viewer.setPage((int) req.getParameter(StandardParameters.page, 1L));
    viewer.pageSize((int) req.getParameter(StandardParameters.pagesize, LogViewer.DEFAULT_PAGE_SIZE));
    if (!allgroups) {
      String id = group.getId().toString();
      // The ID is compared as text with the event's "groupid"; events with no group are left out.
      viewer.setFilter(e -> id.equals(e.attribute("groupid")));
    }
    viewer.build();
    XMLWriter xml = res.getXMLWriter();
    viewer.toXML(xml);
    xml.flush();
  }

}
