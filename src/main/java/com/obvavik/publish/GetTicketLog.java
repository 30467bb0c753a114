/*
 * Returns a ticket's publish log as XML. The permission check asks for system admin when allgroups
 * is "true" and for view access to the request group otherwise. process reads the filter and
 * paging parameters, configures a TicketLog over the shared PublishLogger, and writes it out. A
 * ParseException produces a bad-request error instead of a log.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.TicketLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns the log for the specified ticket.
 *
 */
@Requires(parameters={"ticket"})
public final class GetTicketLog implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only the exact string "true" selects the admin check; any other value, or none, falls back
    // to group view access.
    if ("true".equals(req.getParameter(StandardParameters.allgroups)))
      return new AdminSystemCheck();
    else
      return new ViewGroupCheck(req.getGroup());
  }


  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    boolean allgroups   = "true".equals(req.getParameter(StandardParameters.allgroups));
    String ticket       = req.getParameter(StandardParameters.ticket);
    String date         = req.getParameter(StandardParameters.date);
    // Both page values default to -1, so pagination is set only when at least one of them is
    // positive.
    long page           = req.getParameter(StandardParameters.page, -1L);
    long pagesize       = req.getParameter(StandardParameters.pagesize, -1L);
    boolean singleDay   = req.getParameter(StandardParameters.single_day, true);
    boolean includeInfo = req.getParameter(StandardParameters.include_info, true);
    // The empty default splits to a single empty string, which the loop skips; for example,
    // "ERROR,,WARN" adds only ERROR and WARN.
    String[] includeTypes = req.getParameter(StandardParameters.include_types, "").split(",");

    final PublishLogger logger = PublishLogger.getInstance();
    try {
      // The group id and name are passed as null when allgroups is set or the request has no
      // group.
      TicketLog log = new TicketLog(logger, ticket,
          !allgroups && req.getGroup() != null ? req.getGroup().getId() : null,
          !allgroups && req.getGroup() != null ? req.getGroup().getName() : null);
      // Level
      if (!includeInfo) {
        log.addExcludeType("INFO");
      }
      // Types
      for (String type : includeTypes) {
        if (!type.isEmpty()) log.addIncludeType(type);
      }
      // Multiple days
      log.setMultipleDays(!singleDay);
      // Pagination
      if (page > 0 || pagesize > 0)
        log.setPagination((int) page, (int) pagesize);
      // Load from date onwards
      if (date != null && !"today".equals(date)) log.setDate(date);
      final XMLWriter xml = res.getXMLWriter();
      log.toXML(xml);
      xml.flush();
    } catch (ParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      // The rejected date string is echoed back in the error message.
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '"+date+"'");
    }
  }

}
