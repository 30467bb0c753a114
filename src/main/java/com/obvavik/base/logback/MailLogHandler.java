package com.obvavik.base.logback;

import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Reads back the mail log: the {@link MailEvent}s logged through
 * <code>new XLoggerAdaptor("Mail")</code>.
 */
public final class MailLogHandler {

  private MailLogHandler() {
  }

  /**
   * Writes a page of the events of a day of the mail log, in a <code>mail-log</code> element with
   * the date, page, page size and numbers of events and pages.
   *
   * @param date     The day.
   * @param xml      The XML writer.
   * @param page     The page, from 1.
   * @param pagesize The number of events in a page.
   * @throws IOException                  If the log cannot be read or the XML written.
   * @throws ParserConfigurationException If no XML parser can be made.
   * @throws SAXException                 If no XML parser can be made.
   */
  public static void parseDayLogs(Date date, XMLWriter xml, long page, long pagesize)
      throws IOException, ParserConfigurationException, SAXException {
    LogViewer viewer = new LogViewer(new XLoggerAdaptor("Mail"), "mail-log");
    viewer.setDate(date);
    // Clamped before the cast so a large long becomes Integer.MAX_VALUE instead of wrapping;
    // setPage raises values below 1 to 1, and pageSize replaces values that are not positive with
    // the default.
    viewer.setPage((int) Math.min(page, Integer.MAX_VALUE));
    viewer.pageSize((int) Math.min(pagesize, Integer.MAX_VALUE));
    // collect() rather than build(), so parser exceptions propagate as declared instead of being
    // wrapped in an IOException.
    viewer.collect();
    viewer.toXML(xml);
  }

}
