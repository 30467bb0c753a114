package com.obvavik.base.logback;

import java.io.IOException;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The last warnings and errors of the general log, kept by {@link RecentLogFilter}:
 * <code>&lt;recent-logs count="..."&gt;</code> with the events, oldest first.
 */
public final class RecentLogs {

  /**
   * Events are taken once, when the instance is made. Events logged later do not change it.
   */
  private final List<String> events;

  private RecentLogs(List<String> events) {
    this.events = events;
  }

  /**
   * @return The events kept now.
   */
  public static RecentLogs newInstance() {
    return new RecentLogs(RecentLogFilter.recent());
  }

  /**
   * @param xml The XML writer.
   * @throws IOException If the XML cannot be written.
   */
  public void toXML(XMLWriter xml) throws IOException {
    // With no events, this still writes an empty element with count="0".
    xml.openElement("recent-logs", !this.events.isEmpty());
    xml.attribute("count", this.events.size());
    for (String event : this.events) xml.writeXML(event);
    xml.closeElement();
  }

}
