package com.obvavik.base.logback;

import com.obvavik.base.logback.XLogReader.LogEvent;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import javax.xml.parsers.ParserConfigurationException;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Shows the events of an XML log for a day (or from a day to today), a page at a time, in the
 * order they were written.
 *
 * <p>Use: set the date, page and filter, {@link #build()}, then {@link #toXML(XMLWriter)}.
 */
class LogViewer {

  /** The number of events in a page unless set. */
  static final int DEFAULT_PAGE_SIZE = 100;

  private final XLoggerAdaptor log;

  private final String element;

  private LocalDate date = LocalDate.now();

  private boolean multipleDays = false;

  private int page = 1;

  private int pageSize = DEFAULT_PAGE_SIZE;

  private Predicate<LogEvent> filter = e -> true;

  private final List<LogEvent> events = new ArrayList<>();

  private int total = 0;

  /**
   * @param log     The log.
   * @param element The name of the element {@link #toXML(XMLWriter)} writes.
   */
  LogViewer(XLoggerAdaptor log, String element) {
    this.log = log;
    this.element = element;
  }

  /**
   * @param date The day of the events; today unless set.
   */
  public void setDate(Date date) {
    // The day is taken in the system default zone.
    this.date = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
  }

  /**
   * @param page The page to show, from 1.
   */
  public void setPage(int page) {
    // Pages below 1 become 1.
    this.page = Math.max(page, 1);
  }

  /**
   * @param pageSize The number of events in a page; the default if not positive.
   */
  final void pageSize(int pageSize) {
    this.pageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
  }

  /**
   * @param multipleDays Whether to show the events from the date to today.
   */
  final void multipleDays(boolean multipleDays) {
    this.multipleDays = multipleDays;
  }

  /**
   * @param filter Only the events it accepts are shown (all events by default).
   */
  final void setFilter(Predicate<LogEvent> filter) {
    this.filter = filter;
  }

  /**
   * Reads the log and keeps the events of the page.
   *
   * @throws IOException If the log cannot be read.
   */
  public void build() throws IOException {
    try {
      collect();
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IOException("Unable to read the log", ex);
    }
  }

  /**
   * Reads the log and keeps the events of the page.
   *
   * @throws IOException                  If the log cannot be read.
   * @throws ParserConfigurationException If no XML parser can be made.
   * @throws SAXException                 If no XML parser can be made.
   */
  final void collect() throws IOException, ParserConfigurationException, SAXException {
    // Called before the files are listed, as in OverallSummary.build().
    XLoggerAdaptor.ensureRollover();
    // Reset so that building again does not add to the previous page or total.
    this.events.clear();
    this.total = 0;
    // Page 3 with size 100 gives 200, so the accepted events 200 to 299, counted from 0, are kept.
    int from = (this.page - 1) * this.pageSize;
    // With multipleDays the days run from the date to today; a date after today reads no day at
    // all.
    LocalDate last = this.multipleDays ? LocalDate.now() : this.date;
    File dir = this.log.getDirectory();
    // Removes every ".xlog" in the name, so "general.xlog" gives "general".
    String base = this.log.getLogFileName().replace(".xlog", "");
    for (LocalDate day = this.date; !day.isAfter(last); day = day.plusDays(1)) {
      for (File f : XLogReader.files(dir, base, day)) {
        XLogReader.read(f, e -> {
          if (!this.filter.test(e)) return;
          // Every accepted event is counted, even outside the page, so the total and page count
          // cover the whole log while only one page is held.
          if (this.total >= from && this.total < from + this.pageSize) this.events.add(e);
          this.total++;
        });
      }
    }
  }

  /**
   * Writes the events of the page in an element with the date, the page, the page size and the
   * number of events and pages in all.
   *
   * @param xml The XML writer.
   * @throws IOException If the XML cannot be written.
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement(this.element, true);
    xml.attribute("date", this.date.toString());
    xml.attribute("page", this.page);
    xml.attribute("pagesize", this.pageSize);
    xml.attribute("total", this.total);
    // Rounds up: 250 events at 100 a page give 3 pages; no events give 0.
    xml.attribute("pages", (this.total + this.pageSize - 1) / this.pageSize);
    // Called before the events are written, because attributes must precede child elements.
    attributes(xml);
    for (LogEvent e : this.events) e.toXML(xml);
    xml.closeElement();
  }

  /**
   * Adds attributes of its own to the element of the viewer; none by default.
   *
   * @param xml The XML writer, on the element just opened.
   * @throws IOException If the XML cannot be written.
   */
  void attributes(XMLWriter xml) throws IOException {
  }

}
