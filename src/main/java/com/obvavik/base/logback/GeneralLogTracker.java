package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.util.Date;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Finds a moment in the general log: the page of that day's log holding the first event at or
 * after the moment, shown as by {@link GeneralLogViewer}.
 *
 * <p>Writes <code>&lt;log-tracker datetime="..." index="..." page="..."&gt;</code> around the
 * <code>general-log</code> of the page; the index (from 0) is that of the event in the day's log,
 * which is the number of events of the day when none is at or after the moment.
 */
public final class GeneralLogTracker {

  private Date datetime = new Date();

  private final GeneralLogViewer viewer = new GeneralLogViewer();

  private int index = 0;

  private int page = 1;

  /**
   * @param datetime The moment to find; now unless set.
   */
  public void setDate(Date datetime) {
    this.datetime = datetime;
  }

  /**
   * Finds the event and reads its page.
   *
   * @throws IOException If the log cannot be read.
   */
  public void build() throws IOException {
    long time = this.datetime.getTime();
    // A separate viewer that only counts: its filter always returns false, so it keeps no events.
    GeneralLogViewer counter = new GeneralLogViewer();
    counter.setDate(this.datetime);
    // Counting the events before the moment in a first pass keeps only one page in memory
    int[] before = {0};
    counter.setFilter(e -> {
      // Strictly before, so an event exactly at the moment is the one found.
      if (e.timestamp() < time) before[0]++;
      return false;
    });
    counter.build();
    this.index = before[0];
    // Index 250 with a page size of 100 gives page 3, which holds events 200 to 299; index 0 gives
    // page 1.
    this.page = this.index / LogViewer.DEFAULT_PAGE_SIZE + 1;
    // The viewer has no filter and uses the default page size, like the count above, so the page
    // matches the index.
    this.viewer.setDate(this.datetime);
    this.viewer.setPage(this.page);
    this.viewer.build();
  }

  /**
   * @param xml The XML writer.
   * @throws IOException If the XML cannot be written.
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("log-tracker", true);
    xml.attribute("datetime", ISO8601.DATETIME.format(this.datetime.getTime()));
    xml.attribute("index", this.index);
    xml.attribute("page", this.page);
    this.viewer.toXML(xml);
    xml.closeElement();
  }

}
