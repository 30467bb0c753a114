package com.obvavik.base.logback;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

/**
 * The summary of a day of the security log: the number of events, of warnings and errors among
 * them, and of events of each type.
 *
 * <pre>{@code
 * <security-summary date="2020-01-31" events="5" warnings="2" errors="0">
 *   <type name="DELETION" count="2"/>
 * </security-summary>
 * }</pre>
 */
public final class SecurityLogSummary {

  private final LocalDate date;

  /**
   * events counts every event, including those without a marker. The sum of the type counts can be
   * lower.
   */
  private int events, warnings, errors;

  /** The number of events by type. */
  private final Map<String, Integer> types = new TreeMap<>();

  private SecurityLogSummary(LocalDate date) {
    this.date = date;
  }

  /**
   * Returns the summary of a day; the summaries of past days are kept once made.
   *
   * @param date The day.
   * @return Its summary.
   * @throws IOException If the security log cannot be read.
   */
  public static SecurityLogSummary get(LocalDate date) throws IOException {
    // Today and future days are built on every call because their logs may still grow. Only past
    // days are cached.
    if (!date.isBefore(LocalDate.now())) return build(date);
    SecurityLogSummary summary = LogSummaryCache.get(date);
    if (summary == null) {
      summary = build(date);
      LogSummaryCache.put(date, summary);
    }
    return summary;
  }

  private static SecurityLogSummary build(LocalDate date) throws IOException {
    SecurityLogSummary summary = new SecurityLogSummary(date);
    // Done before listing the files, because files() returns the active file only for today and
    // only rolled files for other days.
    XLoggerAdaptor.ensureRollover();
    XLoggerAdaptor log = SecurityLog.LOG;
    try {
      // The base name drops ".xlog", so "x.xlog" gives "x", to match the rolled names
      // "x-<date>.<n>.xlog".
      for (File f : XLogReader.files(log.getDirectory(), log.getLogFileName().replace(".xlog", ""), date)) {
        XLogReader.read(f, e -> {
          summary.events++;
          if ("WARN".equals(e.attribute("level"))) summary.warnings++;
          if ("ERROR".equals(e.attribute("level"))) summary.errors++;
          String type = e.attribute("marker");
          // A TreeMap, so the types are written sorted by name.
          if (type != null) summary.types.merge(type, 1, Integer::sum);
        });
      }
    } catch (ParserConfigurationException | SAXException ex) {
      // A file that fails to parse is handled inside read and only ends early. What reaches here
      // is a failure to make a parser.
      throw new IOException("Unable to read the security log", ex);
    }
    return summary;
  }

  /**
   * @param xml The XML writer.
   * @throws IOException If the XML cannot be written.
   */
  public void toXML(XMLWriter xml) throws IOException {
    // The element has children only when at least one event had a marker.
    xml.openElement("security-summary", !this.types.isEmpty());
    xml.attribute("date", this.date.toString());
    xml.attribute("events", this.events);
    xml.attribute("warnings", this.warnings);
    xml.attribute("errors", this.errors);
    for (Map.Entry<String, Integer> type : this.types.entrySet()) {
      xml.openElement("type", false);
      xml.attribute("name", type.getKey());
      xml.attribute("count", type.getValue().intValue());
      xml.closeElement();
    }
    xml.closeElement();
  }

}
