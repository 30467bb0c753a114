package com.obvavik.base.logback;

import com.obvavik.base.logback.XLogReader.LogEvent;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.xml.sax.SAXException;

/**
 * The summary of a day of the XML logs in a folder: for each group, the number of events in each
 * period of the day, of warnings and errors among them, and of jobs started and completed.
 *
 * <pre>{@code
 * <summary date="2020-01-31">
 *   <group id="12" name="acme">
 *     <hour value="10" events="25" warnings="3" errors="2" started="2" completed="2"/>
 *   </group>
 * </summary>
 * }</pre>
 *
 * <p>Events with no group are counted in a <code>group</code> element with no ID. A summary is
 * saved in the folder of the log as <code>summary-</code><i>date</i><code>.xml</code>.
 */
public final class DailySummary {

  /** The periods a day is counted by. */
  public enum GroupBy {

    /** Hour by hour, 0 to 23. */
    HOUR
  }

  private final File directory;

  private LocalDate date = LocalDate.now();

  private GroupBy groupBy = GroupBy.HOUR;

  /**
   * Compared as text with each event's "groupid" attribute, so 12 matches "12"; null counts every
   * event.
   */
  private Long group = null;

  /** The counts by group key ("" for no group), then by period. */
  private final Map<String, Counts> groups = new LinkedHashMap<>();

  /** The counts of a group. */
  private static final class Counts {
    private final String id;
    private final String name;
    /**
     * A TreeMap so the periods are written in ascending order, for example hour 9 before hour 10.
     */
    private final Map<Integer, int[]> periods = new TreeMap<>();

    Counts(String id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  /** The names of the counts of a period, in the order of the array. */
  private static final String[] COUNTS = {"events", "warnings", "errors", "started", "completed"};

  /**
   * @param directory The folder of the logs to summarise.
   */
  public DailySummary(File directory) {
    this.directory = directory;
  }

  /**
   * @param directory The folder of a log.
   * @param date      The date, for example "2020-01-31".
   * @return The file of the summary of that date.
   */
  public static File getSummaryFile(File directory, String date) {
    return new File(directory, "summary-" + date + ".xml");
  }

  /**
   * @param groupBy The periods to count by.
   */
  public void setGroupBy(GroupBy groupBy) {
    this.groupBy = groupBy;
  }

  /**
   * @param date The day to summarise; today unless set.
   */
  public void setDate(Date date) {
    // The day is taken in the system default zone, the same zone count() uses for the hour of each
    // event.
    this.date = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
  }

  /**
   * @param group Only the events of this group, <code>null</code> for all.
   */
  public void setGroup(Long group) {
    this.group = group;
  }

  /**
   * Reads the logs of the day and counts their events.
   *
   * @throws XLogException If the logs cannot be read.
   */
  public void build() throws XLogException {
    // Cleared so that building again recounts the day instead of adding to the previous counts.
    this.groups.clear();
    String only = this.group != null ? this.group.toString() : null;
    try {
      for (File f : XLogReader.files(this.directory, null, this.date)) {
        XLogReader.read(f, e -> {
          String id = e.attribute("groupid");
          if (only == null || only.equals(id)) count(e, id);
        });
      }
    } catch (IOException | ParserConfigurationException | SAXException ex) {
      throw new XLogException("Unable to read the logs of " + this.date, ex);
    }
  }

  private void count(LogEvent e, String id) {
    // Events with no "groupid" share the key "", and their Counts has a null ID, so no id
    // attribute is written. The name is taken from the first event of the group; later names are
    // ignored.
    Counts c = this.groups.computeIfAbsent(id != null ? id : "", k -> new Counts(id, e.attribute("group")));
    int period = switch (this.groupBy) {
      // In the system default zone, 0 to 23; an event at 10:15 local time counts in hour 10.
      case HOUR -> Instant.ofEpochMilli(e.timestamp()).atZone(ZoneId.systemDefault()).getHour();
    };
    // Indices follow COUNTS: 0 events, 1 warnings, 2 errors, 3 started, 4 completed.
    int[] n = c.periods.computeIfAbsent(period, k -> new int[COUNTS.length]);
    n[0]++;
    String level = e.attribute("level");
    // Level and type are matched exactly and case-sensitively; any other value only counts as an
    // event.
    if ("WARN".equals(level)) n[1]++;
    if ("ERROR".equals(level)) n[2]++;
    if ("start".equals(e.attribute("type"))) n[3]++;
    if ("complete".equals(e.attribute("type"))) n[4]++;
  }

  /**
   * @return Whether no event was counted.
   */
  public boolean isEmpty() {
    // Also true before build() and when the selected group has no events that day.
    return this.groups.isEmpty();
  }

  /**
   * Saves the summary in its file, with no XML declaration so that summaries can be read in a
   * sequence.
   *
   * @throws IOException If the file cannot be written.
   */
  public void save() throws IOException {
    // Replaces any summary already saved for that date.
    File f = getSummaryFile(this.directory, this.date.toString());
    try (Writer out = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
      XMLWriter xml = new XMLWriterImpl(out);
      toXML(xml);
      // Flushed inside the try so the buffered XML reaches the file before the writer closes.
      xml.flush();
    }
  }

  /**
   * @param xml The XML writer.
   * @throws IOException If the XML cannot be written.
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("summary", true);
    xml.attribute("date", this.date.toString());
    for (Counts c : this.groups.values()) {
      xml.openElement("group", true);
      if (c.id != null) xml.attribute("id", c.id);
      if (c.name != null) xml.attribute("name", c.name);
      for (Map.Entry<Integer, int[]> p : c.periods.entrySet()) {
        // The element is named after the period, so HOUR gives "hour".
        xml.openElement(this.groupBy.name().toLowerCase(), false);
        xml.attribute("value", p.getKey().intValue());
        for (int i = 0; i < COUNTS.length; i++) xml.attribute(COUNTS[i], p.getValue()[i]);
        xml.closeElement();
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

}
