/*
 * Serves a system-admin-only XML report of one day's mail log entries followed by bounce records.
 * The permission check demands system admin rights, then process parses the requested date, opens
 * a mail-logs root element, lets MailLogHandler write the paged day entries into it and MailLogger
 * append bounces, closing the element in a finally block.
 */
package com.obvavik.mail;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.MailLogHandler;
import com.obvavik.base.mail.MailLogger;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.QueryFailedException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Return the daily mail logs and bounces in a standard XML format.
 */
@PublicAPI
public final class GetDailyLog implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws QueryFailedException {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // date to return the logs for
    String dateStr  = req.getParameter(StandardParameters.date);
    // Page defaults to 1 and page size to 1000 when the parameters are absent.
    long page       = req.getParameter(StandardParameters.page, 1L);
    long pagesize   = req.getParameter(StandardParameters.pagesize, 1000L);
    Date date = null;
    try {
      // A date that cannot be parsed ends the request with a bad request status before any XML is
      // written.
      date = ISO8601.parseAuto(dateStr);
    } catch (ParseException ex){
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid date parameter");
      return;
    }
    // parse logs and send back as XML
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("mail-logs");
    try {
      // Day log entries for the requested page are written first, then bounces follow inside the
      // same root element.
      MailLogHandler.parseDayLogs(date, xml, page, pagesize);
      MailLogger.logBounces(xml);
    } catch (ParserConfigurationException | SAXException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse logs");
      return;
    } finally {
      // Closing here keeps the output well-formed even when log parsing fails after the root
      // element was opened.
      xml.closeElement();
    }
  }

}
