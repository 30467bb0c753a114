/*
 * Returns, as XML, the process log entries for one ticket, filtered and paged by request
 * parameters. With allgroups=true a system administrator reads across all groups; otherwise edit
 * rights in the request group are needed and that group is passed to the log. process builds a
 * TicketLog from the ProcessManager logger, then applies type filters, the day range, paging and
 * the date before writing it. An unparseable date gives BAD_REQUEST.
 */
package com.obvavik.thread;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.TicketLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.thread.ProcessLogger;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns the log of a specific ticket.
 *
 */
@Requires(parameters="ticket")
public final class GetTicketLog implements Generator, SingleCheck {

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // This must use the same allgroups test as process, since that flag also drops the group
    // passed to the log.
    if ("true".equals(req.getParameter(StandardParameters.allgroups))) {
      return new AdminSystemCheck();
    } else {
      return new EditURICheck(req.getGroup());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    boolean allgroups = "true".equals(req.getParameter(StandardParameters.allgroups));
    String date = req.getParameter(StandardParameters.date);
    String ticket = req.getParameter(StandardParameters.ticket);

    // The value -1 marks page or page size as not given, and pagination is only set when either
    // one is positive.
    long page       = req.getParameter(StandardParameters.page, -1L);
    long pagesize   = req.getParameter(StandardParameters.pagesize, -1L);
    boolean singleDay   = req.getParameter(StandardParameters.single_day, true);
    boolean includeInfo = req.getParameter(StandardParameters.include_info, true);

    // A missing parameter splits into one empty string, which the loop skips, so no include filter
    // is added.
    String[] includeTypes = req.getParameter(StandardParameters.include_types, "").split(",");

    ProcessLogger logger = ProcessManager.getInstance().getLogger();
    try {
      // Group ID and name are both passed as null, whether because of allgroups or because the
      // request has no group.
      TicketLog log = new TicketLog(logger, ticket, allgroups || req.getGroup() == null? null : req.getGroup().getId(), allgroups || req.getGroup() == null? null : req.getGroup().getName());

      // Filter content based on parameters
      if (!includeInfo) {
        // include_info defaults to true, so INFO entries are only excluded when the caller sets it
        // to false.
        log.addExcludeType("INFO");
      }
      for (String type : includeTypes) {
        if (!type.isEmpty()) log.addIncludeType(type);
      }

      // Date selection?
      log.setMultipleDays(!singleDay);

      // Add pagination options
      if (page > 0 || pagesize > 0) {
        // When only one of the two is given, the other is passed as -1.
        log.setPagination((int)page, (int)pagesize);
      }

      // Is it a date? (otherwise use 'today')
      if (date != null && !"today".equals(date)) {
        // No date, or the literal today, keeps TicketLog's default, and any other value goes to
        // setDate, which can throw ParseException.
        log.setDate(date);
      }
      XMLWriter xml = res.getXMLWriter();
      log.toXML(xml);
      xml.flush();

    } catch (ParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      // The raw date string is echoed in the error so the caller sees which value was rejected.
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '"+date+"'");
    }

  }

}
